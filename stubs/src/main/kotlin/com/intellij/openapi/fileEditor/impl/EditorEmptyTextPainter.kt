// Stand-in for the host platform's painter of the empty editor area: it lists hints as text lines.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

/**
 * Returns the hint lines rather than painting them on a Graphics as the platform's painter does.
 */
open class EditorEmptyTextPainter {
  /** The lines shown where no editor is open. */
  fun paintEmptyText(splitters: JComponent): List<String> = UIUtil.TextPainter().also { advertiseActions(splitters, it) }.lines

  protected open fun advertiseActions(splitters: JComponent, painter: UIUtil.TextPainter) {
    appendSearchEverywhere(painter)
  }

  protected fun appendLine(painter: UIUtil.TextPainter, line: String) {
    painter.appendLine(line)
  }

  protected fun appendSearchEverywhere(painter: UIUtil.TextPainter) = appendAction(painter, "Search Everywhere", "Double Shift")

  protected fun appendToolWindow(painter: UIUtil.TextPainter, action: String, toolWindowId: String, splitters: JComponent) =
    appendAction(painter, action, getActionShortcutText("Activate${toolWindowId}ToolWindow"))

  protected fun appendAction(painter: UIUtil.TextPainter, action: String, shortcut: String?) {
    painter.appendLine(if (shortcut.isNullOrEmpty()) action else "$action $shortcut")
  }

  /** The stand-in has no keymap, so no action has a shortcut. */
  protected fun getActionShortcutText(actionId: String): String = ""

  companion object {
    @JvmStatic
    fun getInstance(): EditorEmptyTextPainter = service()
  }
}
