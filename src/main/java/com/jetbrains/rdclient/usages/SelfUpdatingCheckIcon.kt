/*
 * Square icon whose side is the JBUI-scaled size. It paints the small check mark only while the
 * predicate returns true, and it checks the predicate on each paint so every repaint shows the
 * current state.
 */
package com.jetbrains.rdclient.usages

import com.intellij.util.PlatformIcons
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

internal class SelfUpdatingCheckIcon(val size: Int, val selected: () -> Boolean) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
    if (selected()) {
      PlatformIcons.CHECK_ICON_SMALL.paintIcon(c, g, x, y)
    }
  }

  override fun getIconWidth(): Int {
    return JBUI.scale(size)
  }

  override fun getIconHeight(): Int {
    return JBUI.scale(size)
  }
}
