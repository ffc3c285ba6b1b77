// Stand-in for the host platform's image icon loaded on first paint: its image comes from its
// loader; while the loader has none it paints nothing.
package com.intellij.ui.icons

import java.awt.Component
import java.awt.Graphics
import java.awt.Image
import javax.swing.Icon
import javax.swing.ImageIcon

/** Gives the image of an icon, or null while it has none. */
fun interface ImageDataLoader {
  fun loadImage(): Image?
}

class CachedImageIcon(private val loader: ImageDataLoader) : Icon {
  /** The icon of the image, loading it on first use; null while the loader has none. */
  val realIcon: Icon? get() = loader.loadImage()?.let(::ImageIcon)

  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
    realIcon?.paintIcon(c, g, x, y)
  }

  /**
   * Nothing is cached: each use asks the loader again, unlike the platform's icon, which keeps its
   * image once loaded.
   */
  override fun getIconWidth(): Int = realIcon?.iconWidth ?: 16
  override fun getIconHeight(): Int = realIcon?.iconHeight ?: 16
}
