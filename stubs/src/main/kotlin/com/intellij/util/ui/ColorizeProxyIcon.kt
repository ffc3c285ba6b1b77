// Stand-in for the host platform's icon painted in one colour: headless, the icon and its colour.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

sealed class ColorizeProxyIcon(val baseIcon: Icon, val color: Color) : Icon by baseIcon {
  class Simple(baseIcon: Icon, color: Color) : ColorizeProxyIcon(baseIcon, color) {
    /**
     * Paints nothing, unlike the platform's icon, which paints the base icon in the colour.
     */
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  }
}
