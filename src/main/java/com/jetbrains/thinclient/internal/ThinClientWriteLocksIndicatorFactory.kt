/*
 * Offers the write-lock indicator to the status bar only when an unattended host control session
 * exists and its model's own session value is null; each call to createWidget builds a new
 * indicator for the given project.
 */
package com.jetbrains.thinclient.internal

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientWriteLocksIndicatorFactory : StatusBarWidgetFactory {
  /**
   * Same string the widget returns from ID().
   */
  override fun getId(): String = ID

  override fun getDisplayName(): String = PlatformFrontendSplitBundle.message("locks.indicator.name")

  override fun isAvailable(project: Project): Boolean {
    // A missing session or model makes the widget unavailable.
    val session = ThinClientUnattendedHostControlHost.getInstance().session.value ?: return false
    val model = session.model ?: return false
    return model.session.value == null
  }

  override fun createWidget(project: Project): ThinClientWriteLocksIndicator {
    return ThinClientWriteLocksIndicator(project)
  }

  companion object {
    const val ID = "ThinClientWriteLocks"
  }
}
