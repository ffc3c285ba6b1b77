// Stand-in for the host platform's popups: a popup marks the root pane of its window, so that the
// window leads back to it.
package com.intellij.openapi.ui.popup

import javax.swing.JComponent

interface JBPopup {
  val content: JComponent

  companion object {
    /** The client property of a popup window's root pane that holds the popup. */
    const val KEY = "JBPopup"
  }
}
