// Stand-in for the host platform's scaled UI helpers: here the scale is one.
package com.intellij.util.ui

import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  object Panels {
    @JvmStatic
    fun simplePanel(component: javax.swing.JComponent): com.intellij.util.ui.components.BorderLayoutPanel =
      com.intellij.util.ui.components.BorderLayoutPanel().addToCenter(component)
  }

  object Borders {
    @JvmStatic
    fun empty(offsets: Int): Border = empty(offsets, offsets, offsets, offsets)

    @JvmStatic
    fun empty(topAndBottom: Int, leftAndRight: Int): Border = empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight)

    /**
     * Unscaled; the platform's borders scale their offsets.
     */
    @JvmStatic
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)

    @JvmStatic
    fun empty(): Border = empty(0)

    /** A one-pixel line on the right. */
    @JvmStatic
    fun customLineRight(color: java.awt.Color): Border = BorderFactory.createMatteBorder(0, 0, 0, 1, color)

    /** The borders one inside the other, the first outermost. */
    @JvmStatic
    fun compound(vararg borders: Border): Border = borders.reduceRight { outside, inside -> BorderFactory.createCompoundBorder(outside, inside) }
  }

  object Fonts {
    /** The font of labels (the look and feel's). */
    @JvmStatic
    fun label(): java.awt.Font = javax.swing.UIManager.getFont("Label.font")
  }

  /**
   * Returns the value unchanged, unlike the platform's, which multiplies it by the UI scale.
   */
  @JvmStatic
  fun scale(value: Int): Int = value

  @JvmStatic
  fun insets(topBottom: Int, leftRight: Int): java.awt.Insets = java.awt.Insets(topBottom, leftRight, topBottom, leftRight)

  @JvmStatic
  fun size(size: java.awt.Dimension): java.awt.Dimension = java.awt.Dimension(size)

  @JvmStatic
  fun size(width: Int, height: Int): java.awt.Dimension = java.awt.Dimension(width, height)

  /** The current theme's colours (the light theme's). */
  object CurrentTheme {
    // Fixed light colours; the platform's follow the current theme.
    object Popup {
      @JvmField
      val BACKGROUND: java.awt.Color = java.awt.Color(0xFFFFFF)
    }

    object CustomFrameDecorations {
      @JvmStatic
      fun separatorForeground(): java.awt.Color = java.awt.Color(0xEBECF0)
    }

    object ActionButton {
      @JvmStatic
      fun pressedBackground(): java.awt.Color = java.awt.Color(0xDFE1E5)
    }
  }
}

/** A flow layout that wraps its components onto more rows. */
class WrapLayout(align: Int) : FlowLayout(align) {
  companion object {
    const val LEFT = FlowLayout.LEFT
  }
}

/** An empty border of the sizes given (scaled: here by one). */
class JBEmptyBorder(top: Int, left: Int, bottom: Int, right: Int) : javax.swing.border.EmptyBorder(top, left, bottom, right)
