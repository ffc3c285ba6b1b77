// Stand-in for the host platform's application UI helpers and screen geometry.
package com.intellij.ui

import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window

object AppUIUtil {
  /** Gives the window the application's icon; the stand-in application has none, so the window keeps its own. */
  @JvmStatic
  fun updateAppWindowIcon(@Suppress("UNUSED_PARAMETER") window: Window) {
  }

  /** The fractional-metrics hint for UI text: on when the registry key "ide.text.fractional.metrics" is. */
  @JvmStatic
  fun getAdjustedFractionalMetricsValue(): Any =
    if (com.intellij.openapi.util.registry.Registry.`is`("ide.text.fractional.metrics", false)) java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON
    else java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_OFF

  @JvmStatic
  fun invokeOnEdt(runnable: Runnable) = com.intellij.util.ui.UIUtil.invokeLaterIfNeeded(runnable)
}

object ScreenUtil {
  /** Moves and shrinks the bounds into the screen's usable area; without a screen they stay. */
  @JvmStatic
  fun fitToScreen(bounds: Rectangle) {
    if (GraphicsEnvironment.isHeadless()) return
    val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    bounds.width = minOf(bounds.width, screen.width)
    bounds.height = minOf(bounds.height, screen.height)
    bounds.x = bounds.x.coerceIn(screen.x, screen.x + screen.width - bounds.width)
    bounds.y = bounds.y.coerceIn(screen.y, screen.y + screen.height - bounds.height)
  }
}
