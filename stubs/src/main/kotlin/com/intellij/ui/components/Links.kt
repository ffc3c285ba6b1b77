// Stand-in for the host platform's link buttons: a drop-down link shows its item and builds its popup when clicked.
package com.intellij.ui.components

import com.intellij.openapi.ui.popup.JBPopup
import javax.swing.JButton

open class ActionLink(text: String) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
  }
}

open class DropDownLink<T>(item: T, private val popupBuilder: (DropDownLink<*>) -> JBPopup) : ActionLink("") {
  /** Whether the link hides while it is disabled. */
  var autoHideOnDisable: Boolean = true

  init {
    text = itemToString(item)
    addActionListener { popupBuilder(this) }
  }

  open fun itemToString(item: T): String = item.toString()
}
