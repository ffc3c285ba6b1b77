// Stand-in for the host platform's font facts.
package com.intellij.util.ui

import java.awt.Font
import java.awt.font.FontRenderContext

object FontInfo {
  /** Whether a narrow and a wide letter take the same advance in the font. */
  @JvmStatic
  fun isMonospaced(font: Font): Boolean {
    val context = FontRenderContext(null, false, false)
    return font.getStringBounds("i", context).width == font.getStringBounds("W", context).width
  }
}
