package com.jetbrains.rdclient.ui.bindableUi.views.utils

import com.intellij.openapi.ui.popup.util.PopupUtil
import com.intellij.ui.ScreenUtil
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * Fits the popup that shows the component to the component's new sizes: its window takes its
 * preferred size, and is moved so that it stays on the screen. Nothing happens outside a popup.
 */
fun resizeParentPopup(component: JComponent, adjustPosition: Boolean, adjustSize: Boolean) {
  val window = SwingUtilities.getWindowAncestor(component) ?: return
  // Only a window that belongs to a popup is touched.
  PopupUtil.getPopupFor(window) ?: return
  // Works on a copy, so the window gets its new bounds once, in the final assignment.
  val bounds = Rectangle(window.bounds)
  if (adjustSize) bounds.size = window.preferredSize
  // Moves the bounds back onto the screen when the new size or place pushed them off.
  if (adjustPosition) ScreenUtil.fitToScreen(bounds)
  window.bounds = bounds
}
