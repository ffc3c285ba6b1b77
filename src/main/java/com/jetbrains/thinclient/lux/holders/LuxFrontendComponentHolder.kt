/*
 * Base for holders that tie a numeric id to a LuxFrontendPanel and an optional Window. info,
 * creationStack and statisticsData are read through the panel on every access, and user data is
 * kept in a private UserDataHolderBase.
 */
package com.jetbrains.thinclient.lux.holders

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.platform.split.connection.protocol.transport.stats.TransportStatisticsData
import com.jetbrains.rd.ide.model.LxAbstractComponentInfo
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.Window

abstract class LuxFrontendComponentHolder : UserDataHolder {
  abstract val id: Int
  abstract val panel: LuxFrontendPanel
  abstract val window: Window?

  val info: LxAbstractComponentInfo
    get() = panel.model.info
  val creationStack: String
    get() = info.creationStack
  val statisticsData: TransportStatisticsData?
    get() = panel.statisticsData

  /**
   * Backing store that getUserData and putUserData delegate to.
   */
  private val userData = UserDataHolderBase()

  override fun <T> getUserData(key: Key<T>): T? = userData.getUserData(key)
  override fun <T> putUserData(key: Key<T>, value: T?) = userData.putUserData(key, value)
}
