/*
 * Exposes the right-hand action toolbar as a popup's active component, restyling the toolbar
 * component on every getComponent call.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.ui.ActiveComponent
import com.intellij.util.ui.JBUI

import javax.swing.JComponent

class UnattendedHostMenuLabelActionActionPerformedPopupClosure1x2 internal constructor(private val rightActionToolbar: ActionToolbar) : ActiveComponent.Adapter() {
  // Makes the toolbar non-opaque and borderless.
  override fun getComponent(): JComponent = rightActionToolbar.component.apply {
    isOpaque = false
    border = JBUI.Borders.empty()
  }
}
