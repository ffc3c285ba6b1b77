// Stand-in for the host platform's popup helpers.
package com.intellij.openapi.ui.popup.util

import com.intellij.openapi.ui.popup.JBPopup
import java.awt.Component
import javax.swing.RootPaneContainer

object PopupUtil {
  /** The popup whose window this is, or null. */
  @JvmStatic
  fun getPopupFor(component: Component): JBPopup? =
    (component as? RootPaneContainer)?.rootPane?.getClientProperty(JBPopup.KEY) as? JBPopup

  /** Marks the component whose click toggles the popup, so that a second click closes it. */
  @JvmStatic
  fun setPopupToggleComponent(popup: JBPopup, component: Component?) {
    (component as? javax.swing.JComponent)?.putClientProperty(TOGGLE_POPUP, popup)
  }

  private const val TOGGLE_POPUP = "PopupUtil.togglePopup"
}
