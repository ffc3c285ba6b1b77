// Stand-in for the host platform's empty icon of a size.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class EmptyIcon private constructor(private val width: Int, private val height: Int) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = width
  override fun getIconHeight() = height

  companion object {
    @JvmField
    val ICON_0: Icon = EmptyIcon(0, 0)

    @JvmField
    val ICON_16: Icon = EmptyIcon(16, 16)

    /** An empty icon the size of the icon. */
    @JvmStatic
    fun create(base: Icon): EmptyIcon = EmptyIcon(base.iconWidth, base.iconHeight)
  }
}
