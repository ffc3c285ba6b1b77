/*
 * Closes the given popup when the component it listens to is resized or moved, unless the popup is
 * detached.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.openapi.ui.popup.JBPopup
import com.jetbrains.thinclient.unattendedHost.controlCenter.parts.isDetached

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

class UnattendedHostMenuLabelActionActionPerformedClosure3 internal constructor(private val popup: JBPopup) : ComponentAdapter() {
  override fun componentResized(e: ComponentEvent) {
    // When detached, the popup stays open through the event.
    if (isDetached()) return
    else popup.cancel()
  }

  override fun componentMoved(e: ComponentEvent) {
    if (isDetached()) return
    else popup.cancel()
  }
}
