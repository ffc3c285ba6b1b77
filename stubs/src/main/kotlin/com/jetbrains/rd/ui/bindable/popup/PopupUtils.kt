// Stand-in for the protocol platform's popup helpers: a popup that the backend opened carries its
// id on its content.
package com.jetbrains.rd.ui.bindable.popup

import com.intellij.openapi.ui.popup.JBPopup

object PopupUtils {
  /** The client property of a popup's content that holds the backend's id of the popup. */
  const val RD_POPUP_ID = "rdPopupId"

  fun getRdPopupId(popup: JBPopup): Int? = popup.content.getClientProperty(RD_POPUP_ID) as? Int
}
