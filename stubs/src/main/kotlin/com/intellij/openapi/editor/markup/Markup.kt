// Stand-in for the host platform's markup: a markup model keeps the range highlighters of a
// document or an editor, each a range marker with a layer and text attributes.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.UserDataHolder
import java.awt.Color

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

open class TextAttributes @JvmOverloads constructor(
  var foregroundColor: Color? = null,
  var backgroundColor: Color? = null,
  var effectColor: Color? = null,
  var fontType: Int = 0,
)

interface RangeHighlighter : RangeMarker {
  val layer: Int
  val targetArea: HighlighterTargetArea
  val textAttributes: TextAttributes?
}

interface MarkupModel : UserDataHolder {
  val document: Document
  val allHighlighters: Array<RangeHighlighter>

  fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter
  fun removeHighlighter(highlighter: RangeHighlighter)
  fun removeAllHighlighters()
}
