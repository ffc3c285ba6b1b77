// Stand-in for the host's rich text of a lens: parts of text, each with its attributes.
package com.intellij.codeInsight.codeVision.ui.model.richText

import com.intellij.ui.SimpleTextAttributes

class RichText {
  val parts: MutableList<Pair<String, SimpleTextAttributes>> = mutableListOf()
  val text: String get() = parts.joinToString("") { it.first }

  fun append(text: String, attributes: SimpleTextAttributes) {
    parts.add(text to attributes)
  }
}
