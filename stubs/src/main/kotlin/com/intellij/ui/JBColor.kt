// Stand-in for the host platform's theme-aware colours: a colour with a light and a dark variant;
// the stand-in's theme is light.
package com.intellij.ui

import java.awt.Color

/**
 * Dark is ignored here; the platform switches to it in dark themes.
 */
open class JBColor(regular: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : Color(regular.rgb, true) {
  companion object {
    @JvmField
    val PanelBackground: Color = JBColor(Color(0xF7, 0xF8, 0xFA), Color(0x2B, 0x2D, 0x30))

    @JvmField
    val green: Color = JBColor(Color(0x00, 0x80, 0x00), Color(0x62, 0x9F, 0x4C))

    @JvmField
    val red: JBColor = JBColor(Color.red, Color(0xFF, 0x64, 0x64))

    @JvmField
    val orange: JBColor = JBColor(Color.orange, Color(0x9F, 0x6B, 0x00))

    @JvmField
    val MAGENTA: JBColor = JBColor(Color.magenta, Color.magenta)

    @JvmField
    val RED: JBColor = JBColor(Color.red, Color.red)

    @JvmField
    val GRAY: JBColor = JBColor(Color.gray, Color.gray)

    /** The theme's colour of the name (e.g. "List.background"); a neutral one for names the theme lacks. */
    @JvmStatic
    fun namedColor(name: String): Color = javax.swing.UIManager.getColor(name) ?: Color.white

    @JvmField
    val GREEN: JBColor = JBColor(Color.green, Color.green)

    @JvmField
    val BLUE: JBColor = JBColor(Color.blue, Color.blue)

    @JvmField
    val CYAN: JBColor = JBColor(Color.cyan, Color.cyan)

    /** The background of panels in the current theme. */
    @JvmStatic
    fun background(): Color = PanelBackground
  }
}
