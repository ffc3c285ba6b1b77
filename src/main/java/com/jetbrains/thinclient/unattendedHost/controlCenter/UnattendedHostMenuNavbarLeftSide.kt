/*
 * Adds the unattended host menu toolbar to the west side of the navigation bar panel, hidden at
 * first. It is shown only after a remote control session appears and that session's model fires
 * once; both subscriptions end with the project lifetime. Separately, each UI settings change sets
 * its visibility to the opposite of showMainToolbar.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.ide.navigationToolbar.NavBarLeftSideExtension
import com.intellij.ide.ui.UISettingsListener
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.adviseNotNullOnce
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

import java.awt.BorderLayout
import javax.swing.JComponent

class UnattendedHostMenuNavbarLeftSide : NavBarLeftSideExtension {
  override fun process(panel: JComponent, project: Project) {
    val am = ActionManager.getInstance()
    // The cast throws if the action id is missing or is not a group.
    val group = am.getAction("UnattendedHostMenuGroup") as ActionGroup
    val toolbar = am.createActionToolbar("NavBarToolbar", group, true) as ActionToolbarImpl
    // Actions in the group take their data context from the navigation bar panel.
    toolbar.setTargetComponent(panel)
    val component = toolbar.component
    component.isVisible = false
    // Show the toolbar once the first remote control session appears
    ThinClientUnattendedHostControlHost.getInstance().session.adviseNotNullOnce(project.lifetime) { session ->
      session.model.session.adviseOnce(project.lifetime) {
        // Adds a right separator line plus 3 units of left and right padding, with no vertical
        // padding.
        component.border = JBUI.Borders.compound(
          JBUI.Borders.customLineRight(JBUI.CurrentTheme.CustomFrameDecorations.separatorForeground()),
          JBUI.Borders.empty(0, 3)
        )
        component.isVisible = true
        // Revalidation and repaint make the layout pick up the newly visible component.
        panel.revalidate()
        panel.repaint()
      }
    }
    panel.add(component, BorderLayout.WEST)

    // Hide Unattended-Host menu extension when Main ActionToolbar is displayed.
    application.messageBus.connect(project).subscribe(UISettingsListener.TOPIC, UISettingsListener { uiSettings -> component.isVisible = !uiSettings.showMainToolbar })
  }
}
