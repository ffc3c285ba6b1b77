// Stand-in for the host platform's image helpers: the JDK's buffered images.
package com.intellij.util.ui

import java.awt.image.BufferedImage

object ImageUtil {
  @JvmStatic
  fun createImage(width: Int, height: Int, type: Int): BufferedImage = BufferedImage(maxOf(width, 1), maxOf(height, 1), type)
}
