// Stand-in for the host platform's start-up UI facts and default fonts.
package com.intellij.util.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.AWTEvent
import java.awt.Font
import java.awt.event.AWTEventListener
import java.awt.Toolkit

object StartupUiUtil {
  /** Whether the JDK's toolkit talks to a Wayland compositor. */
  @JvmStatic
  fun isWaylandToolkit(): Boolean = Toolkit.getDefaultToolkit().javaClass.name == "sun.awt.wl.WLToolkit"

  /** Whether the JDK's toolkit talks to an X server. */
  @JvmStatic
  fun isXToolkit(): Boolean = Toolkit.getDefaultToolkit().javaClass.name == "sun.awt.X11.XToolkit"

  /** Tells the listener of each AWT event of the mask until the parent is disposed. */
  @JvmStatic
  fun addAwtListener(mask: Long, parent: Disposable, listener: (AWTEvent) -> Unit) {
    val awtListener = AWTEventListener { listener(it) }
    Toolkit.getDefaultToolkit().addAWTEventListener(awtListener, mask)
    Disposer.register(parent) { Toolkit.getDefaultToolkit().removeAWTEventListener(awtListener) }
  }
}

class JBFont private constructor(font: Font) : Font(font) {
  /**
   * A fixed font here; the platform's label font follows the UI font and scale.
   */
  companion object {
    /** The font of labels: the platform's UI font, Inter, at 13 points. */
    @JvmStatic
    fun label(): JBFont = JBFont(Font("Inter", PLAIN, 13))
  }
}
