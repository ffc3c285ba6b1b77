// Stand-in for the terminal library's text model: lines of styled text, in the scrolled-off history
// and on the screen, guarded by one lock.
package com.jediterm.terminal.model

import com.jediterm.terminal.TextStyle
import java.util.concurrent.locks.ReentrantLock

class CharBuffer(private val text: String) {
  override fun toString() = text
}

/** A line of text whose stretches each have a style. */
class TerminalLine {
  private val chars = StringBuilder()
  private val styles = ArrayList<TextStyle?>()

  /** Writes the text over the line from the column on, padding the line with spaces up to it. */
  fun insertString(x: Int, chars: CharBuffer, style: TextStyle) {
    val string = chars.toString()
    while (this.chars.length < x) {
      this.chars.append(' ')
      styles.add(null)
    }
    for ((i, c) in string.withIndex()) {
      if (x + i < this.chars.length) {
        this.chars.setCharAt(x + i, c)
        styles[x + i] = style
      }
      else {
        this.chars.append(c)
        styles.add(style)
      }
    }
  }

  val text: String get() = chars.toString()

  override fun toString() = text
}

class LinesBuffer {
  private val lines = ArrayList<TerminalLine>()

  val lineCount: Int get() = lines.size

  fun addLines(newLines: List<TerminalLine>) {
    lines.addAll(newLines)
  }

  fun getLine(index: Int): TerminalLine = lines[index]

  fun clear() = lines.clear()
}

class TerminalTextBuffer {
  private val lock = ReentrantLock()
  val historyBuffer = LinesBuffer()
  val screenBuffer = LinesBuffer()

  fun lock() = lock.lock()

  fun unlock() = lock.unlock()

  fun clearScreenAndHistoryBuffers() {
    historyBuffer.clear()
    screenBuffer.clear()
  }
}
