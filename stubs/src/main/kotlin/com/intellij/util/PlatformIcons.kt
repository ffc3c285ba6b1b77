// Stand-in for the host platform's common icons (headless: small empty images).
package com.intellij.util

import javax.swing.Icon
import javax.swing.ImageIcon
import java.awt.image.BufferedImage

object PlatformIcons {
  @JvmField
  val CHECK_ICON_SMALL: Icon = ImageIcon(BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB), "CheckSmall")
}
