// Stand-in for the runtime's extension API: the font-metrics accessor, measuring with the JDK's own
// glyph metrics; rounded window corners, which this JDK lacks.
package com.jetbrains

import java.awt.Font
import java.awt.FontMetrics
import java.awt.Window
import java.awt.font.FontRenderContext

interface FontMetricsAccessor {
  fun getMetrics(font: Font, context: FontRenderContext): FontMetrics

  /** The advance of the character in the metrics' font and render context. */
  fun codePointWidth(metrics: FontMetrics, codePoint: Int): Float
}

interface RoundedCornersManager {
  fun setRoundedCorners(window: Window, params: Any)
}

object JBR {
  private class ContextMetrics(font: Font, private val context: FontRenderContext) : FontMetrics(font) {
    override fun getFontRenderContext(): FontRenderContext = context
  }

  private val accessor = object : FontMetricsAccessor {
    override fun getMetrics(font: Font, context: FontRenderContext): FontMetrics = ContextMetrics(font, context)

    override fun codePointWidth(metrics: FontMetrics, codePoint: Int): Float =
      metrics.font.createGlyphVector(metrics.fontRenderContext, String(Character.toChars(codePoint))).getGlyphMetrics(0).advance
  }

  @JvmStatic
  fun getFontMetricsAccessor(): FontMetricsAccessor = accessor

  /** The JDK here has no rounded window corners. */
  @JvmStatic
  fun isRoundedCornersManagerSupported(): Boolean = false

  /**
   * Throws here, while the runtime's API gives null for a service it does not support.
   */
  @JvmStatic
  fun getRoundedCornersManager(): RoundedCornersManager = throw UnsupportedOperationException("No rounded corners in this runtime")
}
