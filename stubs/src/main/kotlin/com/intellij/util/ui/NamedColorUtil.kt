// Stand-in for the host platform's named colours of lists.
package com.intellij.util.ui

import java.awt.Color

object NamedColorUtil {
  @JvmStatic
  fun getListSelectionForeground(focused: Boolean): Color = javax.swing.UIManager.getColor("List.selectionForeground") ?: if (focused) Color.white else Color.black
}
