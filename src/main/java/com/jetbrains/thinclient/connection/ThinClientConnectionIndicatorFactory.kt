/*
 * Offers the connection widget only when the registry flag rdct.always.allow.ping.widget is on,
 * which is false by default; each widget it creates is a ThinClientConnectionIndicator for the
 * given project.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

class ThinClientConnectionIndicatorFactory : StatusBarWidgetFactory {
  companion object {
    /**
     * The widget's ID() returns this too, so widget and factory share one identifier.
     */
    const val ID: String = "ThinClientConnection"
  }

  override fun getId(): String = ID

  override fun getDisplayName(): String = PlatformFrontendSplitBundle.message("connection.indicator.name")

  override fun isAvailable(project: Project): Boolean {
    return Registry.`is`("rdct.always.allow.ping.widget", false)
  }

  override fun createWidget(project: Project): StatusBarWidget {
    return ThinClientConnectionIndicator(project)
  }
}
