// Stand-in for the host platform's text attributes of tree and list cells: a style and colours.
package com.intellij.ui

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

data class SimpleTextAttributes @JvmOverloads constructor(val style: Int, val fgColor: Color?, val bgColor: Color? = null, val waveColor: Color? = null) {
  /** These attributes with the style and colours given; null keeps the colour, -1 the style. */
  fun derive(style: Int, fg: Color?, bg: Color?, wave: Color?): SimpleTextAttributes =
    SimpleTextAttributes(if (style == -1) this.style else style, fg ?: fgColor, bg ?: bgColor, wave ?: waveColor)

  /** The editor's form of these attributes (bold and italic as its font type). */
  fun toTextAttributes(): TextAttributes = TextAttributes(fgColor, bgColor, waveColor, style and (STYLE_BOLD or STYLE_ITALIC))

  companion object {
    const val STYLE_PLAIN = 0
    const val STYLE_BOLD = 1
    const val STYLE_ITALIC = 2
    const val STYLE_WAVED = 8

    @JvmField
    val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField
    val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
    @JvmField
    val GRAY_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    @JvmField
    val GRAYED_ITALIC_ATTRIBUTES = SimpleTextAttributes(STYLE_ITALIC, Color.GRAY)
    @JvmField
    val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.RED)
  }
}

/** Text in pieces, each with its attributes. */
class SimpleColoredText {
  val texts: MutableList<String> = ArrayList()
  val attributes: MutableList<SimpleTextAttributes> = ArrayList()

  fun append(fragment: String, attributes: SimpleTextAttributes) {
    texts.add(fragment)
    this.attributes.add(attributes)
  }

  override fun toString() = texts.joinToString("")
}
