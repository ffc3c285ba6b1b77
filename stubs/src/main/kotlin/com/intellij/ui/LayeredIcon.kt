// Stand-in for the host platform's layered icon: icons painted one over the other, each layer
// shown or hidden.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class LayeredIcon(private vararg val layers: Icon) : Icon {
  private val enabled = BooleanArray(layers.size) { true }

  fun isLayerEnabled(layer: Int): Boolean = enabled[layer]

  fun setLayerEnabled(layer: Int, enabled: Boolean) {
    this.enabled[layer] = enabled
  }

  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = layers.forEachIndexed { i, icon -> if (enabled[i]) icon.paintIcon(c, g, x, y) }
  override fun getIconWidth(): Int = layers.maxOfOrNull { it.iconWidth } ?: 0
  override fun getIconHeight(): Int = layers.maxOfOrNull { it.iconHeight } ?: 0
}
