// Stand-in for the host platform's text layout: glyph vectors laid out by the JDK.
package com.intellij.openapi.editor.impl.view

import java.awt.Font
import java.awt.font.FontRenderContext
import java.awt.font.GlyphVector

class FontLayoutService private constructor() {
  fun layoutGlyphVector(font: Font, context: FontRenderContext, chars: CharArray, start: Int, end: Int, isRtl: Boolean): GlyphVector =
    font.layoutGlyphVector(context, chars, start, end, if (isRtl) Font.LAYOUT_RIGHT_TO_LEFT else Font.LAYOUT_LEFT_TO_RIGHT)

  companion object {
    private val instance = FontLayoutService()

    @JvmStatic
    fun getInstance(): FontLayoutService = instance
  }
}
