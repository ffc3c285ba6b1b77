// Stand-in for the host platform's markup: a markup model keeps the range highlighters of a
// document or an editor (RangeHighlighter.java), each a range marker with a layer and text
// attributes; gutter icons, line markers and separators that highlighters carry.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.UserDataHolder
import java.awt.Color

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

open class TextAttributes @JvmOverloads constructor(
  var foregroundColor: Color? = null,
  var backgroundColor: Color? = null,
  var effectColor: Color? = null,
  var fontType: Int = 0,
) {
  /** The colour of the mark on the error stripe. */
  var errorStripeColor: Color? = null
  var effectType: EffectType? = null

  /** Adds an effect; here the last effect added is the one kept. */
  fun withAdditionalEffect(effectType: EffectType, color: Color?) {
    this.effectType = effectType
    effectColor = color
  }

  override fun equals(other: Any?) = other is TextAttributes && other.foregroundColor == foregroundColor &&
                                     other.backgroundColor == backgroundColor && other.effectColor == effectColor &&
                                     other.fontType == fontType && other.errorStripeColor == errorStripeColor && other.effectType == effectType

  override fun hashCode() = listOf(foregroundColor, backgroundColor, effectColor, fontType, errorStripeColor, effectType).hashCode()

  override fun toString() = "TextAttributes(fg=$foregroundColor, bg=$backgroundColor, effect=$effectType $effectColor, font=$fontType)"

  companion object {
    /** Attributes that erase what the layers below show. */
    @JvmField
    val ERASE_MARKER = marker()

    /** Attributes that stand for something else, equal to themselves only. */
    fun marker(): TextAttributes = object : TextAttributes() {
      override fun equals(other: Any?) = this === other
      override fun hashCode() = System.identityHashCode(this)
    }
  }
}

enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED, ROUNDED_BOX, STRIKEOUT }

enum class SeparatorPlacement { TOP, BOTTOM }

/** Tells in which editors a highlighter shows. */
fun interface MarkupEditorFilter {
  fun isAvailableIn(editor: com.intellij.openapi.editor.Editor): Boolean
}

object MarkupEditorFilterFactory {
  /** Shows in every editor but a diff's. */
  @JvmStatic
  fun createIsNotDiffFilter(): MarkupEditorFilter = MarkupEditorFilter { it.editorKind != com.intellij.openapi.editor.EditorKind.DIFF }
}

interface MarkupModel : UserDataHolder {
  val document: Document
  val allHighlighters: Array<RangeHighlighter>

  fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter
  fun removeHighlighter(highlighter: RangeHighlighter)
  fun removeAllHighlighters()
}
