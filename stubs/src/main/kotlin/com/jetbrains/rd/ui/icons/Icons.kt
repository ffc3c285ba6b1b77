// Stand-in for the protocol UI's icons: the icon of a model is an icon that keeps its model and
// paints nothing (headless).
package com.jetbrains.rd.ui.icons

import com.jetbrains.rd.ide.model.IconModel
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class ModelIcon(val model: IconModel) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = "Icon($model)"
}

fun IconModel.fromModel(): Icon = ModelIcon(this)
