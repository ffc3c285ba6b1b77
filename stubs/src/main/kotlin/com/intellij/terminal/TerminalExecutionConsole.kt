// Stand-in for the host platform's terminal console: a console of a process shown in a terminal
// widget; printed text goes into the widget's screen lines, and what the user types to the process.
package com.intellij.terminal

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.model.CharBuffer
import com.jediterm.terminal.model.TerminalLine
import com.jediterm.terminal.ui.JediTermWidget
import java.util.EnumSet
import javax.swing.JComponent

class TerminalExecutionConsole(val project: Project, val processHandler: ProcessHandler) : ConsoleView {
  val terminalWidget = JediTermWidget { bytes ->
    processHandler.getProcessInput()?.apply {
      write(bytes)
      flush()
    }
  }

  override fun getComponent(): JComponent = terminalWidget

  val component: JComponent @JvmName("component") get() = getComponent()

  /** Writes the text at the end of the screen; each line break starts a new line. */
  override fun print(text: String, contentType: ConsoleViewContentType) {
    val buffer = terminalWidget.terminalTextBuffer
    val style = TextStyle(null, null, EnumSet.noneOf(TextStyle.Option::class.java))
    buffer.lock()
    try {
      val screen = buffer.screenBuffer
      // Escape sequences stay plain characters here; the platform console interprets them through
      // its terminal emulator.
      text.split('\n').forEachIndexed { index, part ->
        if (index > 0 || screen.lineCount == 0) screen.addLines(listOf(TerminalLine()))
        val line = screen.getLine(screen.lineCount - 1)
        line.insertString(line.text.length, CharBuffer(part), style)
      }
    }
    finally {
      buffer.unlock()
    }
  }
}
