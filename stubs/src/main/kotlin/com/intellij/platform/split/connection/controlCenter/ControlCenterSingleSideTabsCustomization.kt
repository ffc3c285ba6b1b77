// Stand-in for the split-mode connection's tabs that one side (here the client) adds to the host
// control center's popup (extension point "com.intellij.controlCenterSingleSideTabsCustomization").
package com.intellij.platform.split.connection.controlCenter

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

interface ControlCenterSingleSideTabsCustomization {
  val id: String
  val title: String

  fun isAvailable(project: Project): Boolean

  /** The tab's content, living as long as the lifetime. */
  fun getControl(lifetime: Lifetime, project: Project): BeControl

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ControlCenterSingleSideTabsCustomization>("com.intellij.controlCenterSingleSideTabsCustomization")
  }
}
