/*
 * Converts a remote terminal screen snapshot into JediTerm buffers. setInitialState clears the
 * text buffer, fills the history and screen buffers with converted lines, and then moves the
 * cursor. Each line is rebuilt entry by entry, and each entry's style is rebuilt from an option
 * bitmask and optional foreground and background colors.
 */
@file:JvmName("TerminalWidgetControlKt")

package com.jetbrains.thinclient.execution.terminal

import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.model.CharBuffer
import com.jediterm.terminal.model.TerminalLine
import com.jediterm.terminal.ui.JediTermWidget
import com.jetbrains.codeWithMe.model.BeTerminalColor
import com.jetbrains.codeWithMe.model.BeTerminalEntryStyle
import com.jetbrains.codeWithMe.model.BeTerminalLine
import com.jetbrains.codeWithMe.model.BeTerminalScreenState
import java.util.EnumSet

fun JediTermWidget.setInitialState(state: BeTerminalScreenState) {
  val textBuffer = this.terminalTextBuffer
  // The clear and both fills run under one lock, and the unlock sits in finally so that the lock
  // is released even if a conversion throws.
  textBuffer.lock()
  try {
    textBuffer.clearScreenAndHistoryBuffers()

    // A null history list leaves the history buffer empty after the clear.
    state.historyLines?.let {
      textBuffer.historyBuffer.addLines(it.map { line -> line.fromModel() })
    }
    textBuffer.screenBuffer.addLines(state.screenLines.map { line -> line.fromModel() })
  }
  finally {
    textBuffer.unlock()
  }
  terminal.cursorPosition(state.cursorX, state.cursorY)
}

private fun BeTerminalLine.fromModel(): TerminalLine {
  val line = TerminalLine()
  var currentX = 0
  for (entry in entries) {
    line.insertString(currentX, CharBuffer(entry.text), entry.style.fromModel())
    // Entries are laid end to end; with texts "ab" and "cde", the second entry starts at column 2.
    currentX += entry.text.length
  }
  return line
}

private fun BeTerminalEntryStyle.fromModel(): TextStyle {
  val options = EnumSet.noneOf(TextStyle.Option::class.java)
  // Bit i of optionsMask selects the i-th Option entry. For example, a mask of 5 (binary 101)
  // selects entries 0 and 2, and bits beyond the number of entries are ignored.
  for (optionIndex in TextStyle.Option.entries.indices) {
    if ((optionsMask and (1 shl optionIndex)) != 0) {
      options.add(TextStyle.Option.entries[optionIndex])
    }
  }

  val foregroundColor = foreground?.fromModel()
  val backgroundColor = background?.fromModel()
  return TextStyle(foregroundColor, backgroundColor, options)
}

private fun BeTerminalColor.fromModel(): TerminalColor =
  if (index >= 0) {
    TerminalColor(index)
  }
  else {
    TerminalColor(r, g, b)
  }
