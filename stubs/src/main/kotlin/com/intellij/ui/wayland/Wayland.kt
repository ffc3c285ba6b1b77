// Stand-in for the host platform's Wayland helpers: a popup window may be placed anywhere, not only
// where the compositor would put it; the window keeps the request as a client property.
package com.intellij.ui.wayland

import javax.swing.JWindow

const val UNCONSTRAINED_POPUP_POSITIONING = "wayland.unconstrained.popup.positioning"

fun setUnconstrainedPopupPositioning(window: JWindow, unconstrained: Boolean) {
  window.rootPane.putClientProperty(UNCONSTRAINED_POPUP_POSITIONING, unconstrained)
}

/** The window that holds the component (the component itself when it is one), or null. */
fun java.awt.Component.getNearestTopLevelAncestor(): java.awt.Window? = this as? java.awt.Window ?: javax.swing.SwingUtilities.getWindowAncestor(this)
