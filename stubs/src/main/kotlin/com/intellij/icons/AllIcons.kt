// Stand-in for the host platform's icons: headless, an icon is a small empty image.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon
import java.awt.image.BufferedImage

object AllIcons {
  object General {
    @JvmField
    val ContextHelp: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "ContextHelp")

    @JvmField
    val Warning: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Warning")

    @JvmField
    val Error: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Error")

    @JvmField
    val GreenCheckmark: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "GreenCheckmark")
  }

  object FileTypes {
    @JvmField
    val Custom: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Custom")
  }
}
