// Stand-in for the terminal library's styles and the terminal's cursor: a style has colours (an index
// of the palette or red, green, blue) and options; the terminal keeps where its cursor is.
package com.jediterm.terminal

import java.util.EnumSet

class TerminalColor private constructor(val colorIndex: Int, val rgb: Triple<Int, Int, Int>?) {
  constructor(index: Int) : this(index, null)
  constructor(r: Int, g: Int, b: Int) : this(-1, Triple(r, g, b))

  override fun equals(other: Any?) = other is TerminalColor && other.colorIndex == colorIndex && other.rgb == rgb
  override fun hashCode() = colorIndex * 31 + rgb.hashCode()
  override fun toString() = if (rgb != null) "TerminalColor$rgb" else "TerminalColor($colorIndex)"
}

class TextStyle(val foreground: TerminalColor?, val background: TerminalColor?, val options: EnumSet<Option>) {
  enum class Option { BOLD, ITALIC, BLINK, DIM, INVERSE, UNDERLINED, HIDDEN }

  override fun equals(other: Any?) = other is TextStyle && other.foreground == foreground && other.background == background && other.options == options
  override fun hashCode() = (foreground.hashCode() * 31 + background.hashCode()) * 31 + options.hashCode()
  override fun toString() = "TextStyle($foreground, $background, $options)"
}

/** The terminal: where its cursor is, in columns and lines (1-based). */
class Terminal {
  var cursorX: Int = 1
    private set
  var cursorY: Int = 1
    private set

  fun cursorPosition(x: Int, y: Int) {
    cursorX = x
    cursorY = y
  }
}
