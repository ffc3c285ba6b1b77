/*
 * On each mouse click, this asks the focus manager found for the clicked component to focus it,
 * then passes the event to the default handling.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.openapi.wm.IdeFocusManager
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class ThinClientProjectViewPaneFocusMouseAdapter : MouseAdapter() {
  override fun mouseClicked(e: MouseEvent?) {
    val focusManager = e?.let { IdeFocusManager.findInstanceByComponent(e.component) }

    if (e?.component != null && focusManager != null) {
      focusManager.requestFocus(e.component, true)
    }
    super.mouseClicked(e)
  }
}
