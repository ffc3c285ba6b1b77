// Stand-in for the host platform's colour helpers.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
  /** A colour of little brightness. */
  @JvmStatic
  fun isDark(color: Color): Boolean = (color.red * 299 + color.green * 587 + color.blue * 114) / 1000 < 128

  /** The colour as six hex digits, "rrggbb". */
  @JvmStatic
  fun toHex(color: Color): String = "%02x%02x%02x".format(color.red, color.green, color.blue)
}
