// Stand-in for the host platform's popups: a popup marks the root pane of its window, so that the
// window leads back to it.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.ui.awt.RelativePoint
import javax.swing.JComponent

interface JBPopup {
  val content: JComponent

  /** Shows the popup at the point; headless, it is only marked as shown there. */
  fun show(point: RelativePoint) {}

  /** Shows the popup in the middle of the focused component (of the screen when none has the focus). */
  fun showInFocusCenter() {
    val owner = com.intellij.openapi.wm.IdeFocusManager.getGlobalInstance().focusOwner
    show(if (owner != null) RelativePoint(owner, java.awt.Point(owner.width / 2, owner.height / 2)) else RelativePoint(java.awt.Point()))
  }

  /** Shows the popup by the editor's caret. */
  fun showInBestPositionFor(editor: com.intellij.openapi.editor.Editor) = show(JBPopupFactory.getInstance().guessBestPopupLocation(editor))

  /**
   * Does nothing here, unlike the platform's popup, which closes and tells its listeners.
   */
  fun cancel() {}

  /** The listener is told when the popup closes. */
  fun addListener(listener: JBPopupListener) {}

  /** The data the popup's content gives to the data contexts made in it. */
  fun setUiDataProvider(provider: UiDataProvider) {}

  companion object {
    /** The client property of a popup window's root pane that holds the popup. */
    const val KEY = "JBPopup"
  }
}
