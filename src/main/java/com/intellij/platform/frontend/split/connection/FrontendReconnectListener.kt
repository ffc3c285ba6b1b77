/*
 * Declares a per-project store-and-apply pair typed by T, so data captured by storeData has the
 * type that applyData takes. Implementations register at the reconnectListener extension point.
 */
package com.intellij.platform.frontend.split.connection

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface FrontendReconnectListener<T> {
  fun storeData(project: Project): T
  fun applyData(project: Project, data: T)

  companion object {
    val EP_NAME: ExtensionPointName<FrontendReconnectListener<*>> =
      ExtensionPointName("com.intellij.frontend.reconnectListener")
  }
}
