// Stand-in for the host platform's text attributes of several keys laid on one another: the later
// keys' colours over the earlier ones', as a scheme gives them.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes

class LayeredTextAttributes private constructor(val keys: Array<TextAttributesKey>) : TextAttributes() {
  companion object {
    @JvmStatic
    fun create(scheme: EditorColorsScheme, keys: Array<TextAttributesKey>): LayeredTextAttributes = LayeredTextAttributes(keys).apply {
      for (attributes in keys.mapNotNull { scheme.getAttributes(it) }) {
        attributes.foregroundColor?.let { foregroundColor = it }
        attributes.backgroundColor?.let { backgroundColor = it }
        attributes.effectColor?.let { effectColor = it }
        if (attributes.fontType != 0) fontType = attributes.fontType
      }
    }
  }
}
