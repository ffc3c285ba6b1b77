// Stand-in for the host platform's editor hints: the actions that do not close a hint, and the
// look of warning hints.
package com.intellij.codeInsight.hint

import java.awt.Color
import javax.swing.JComponent
import javax.swing.JLabel

object HintManagerImpl {
  /** An action that, when it runs, leaves the shown hint open if it asks to be ignored. */
  interface ActionToIgnore {
    fun shouldBeIgnored(): Boolean = true
  }
}

object HintUtil {
  private val WARNING_COLOR = Color(0xF5, 0xE6, 0xE7)
  private val BORDER_COLOR = Color(0xC9, 0xC9, 0xC9)

  @JvmStatic
  fun createWarningLabel(text: String): JComponent = JLabel(text).apply {
    isOpaque = true
    background = WARNING_COLOR
  }

  @JvmStatic
  fun getWarningColor(): Color = WARNING_COLOR

  @JvmStatic
  fun getHintBorderColor(): Color = BORDER_COLOR
}
