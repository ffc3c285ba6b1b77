/*
 * Describes the frontend's connection: its session id, backend build and name, and whether it runs
 * in controller or split mode. The companion forwards every query to the first implementation
 * registered at the extension point.
 */
package com.intellij.platform.frontend.split.connection

import com.intellij.openapi.extensions.ExtensionPointName

interface ConnectionInfoProvider {
  val sessionId: String
  val backendBuildNumber: String?
  val backendName: String
  fun isControllerMode(): Boolean
  fun isSplitMode(): Boolean

  companion object {
    /**
     * Throws NoSuchElementException if no implementation is registered.
     */
    private fun getFirst(): ConnectionInfoProvider {
      return EP_NAME.extensionList.first()
    }

    private val EP_NAME = ExtensionPointName.create<ConnectionInfoProvider>("com.intellij.frontend.connectionInfoProvider")

    val sessionId: String
      get() = getFirst().sessionId

    val backendBuildNumber: String?
      get() = getFirst().backendBuildNumber

    val backendName: String
      get() = getFirst().backendName

    fun isControllerMode(): Boolean {
      return getFirst().isControllerMode()
    }

    fun isSplitMode(): Boolean {
      return getFirst().isSplitMode()
    }
  }
}
