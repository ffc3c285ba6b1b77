// Stand-in for the host platform's layered icon: icons painted one over the other, each layer
// shown or hidden.
package com.intellij.ui

import javax.swing.Icon

abstract class LayeredIcon : Icon {
  private val hidden = mutableSetOf<Int>()

  fun isLayerEnabled(layer: Int): Boolean = layer !in hidden

  fun setLayerEnabled(layer: Int, enabled: Boolean) {
    if (enabled) hidden.remove(layer) else hidden.add(layer)
  }
}
