package com.jetbrains.rdclient.ui.bindableUi.views.utils

import com.jetbrains.rd.ide.model.BeBorder
import com.jetbrains.rd.platform.colors.toColor
import javax.swing.BorderFactory
import javax.swing.border.Border

/**
 * The Swing border of a backend border: a line of its color, else empty space; null when it has no
 * width at all.
 */
fun BeBorder.toSwingBorder(): Border? {
  // All four widths zero gives no border at all, not an empty one.
  if (top == 0 && left == 0 && bottom == 0 && right == 0) return null
  // Without a color the widths become plain padding: for example, 2, 0, 2, 0 gives 2 pixels above
  // and below.
  val color = color ?: return BorderFactory.createEmptyBorder(top, left, bottom, right)
  return BorderFactory.createMatteBorder(top, left, bottom, right, color.toColor())
}
