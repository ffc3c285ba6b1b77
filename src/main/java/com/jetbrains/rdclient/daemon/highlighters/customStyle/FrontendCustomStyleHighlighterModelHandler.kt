/*
 * Handles custom-style highlighter models. It claims only CustomStyleHighlighterModel instances
 * and matches them against existing highlighters through a shared comparator. It rebuilds them at
 * new offsets and paints highlighters with the light or dark attributes, chosen by the current
 * global color scheme. The casts in move and initialize assume the model already passed accept.
 */
package com.jetbrains.rdclient.daemon.highlighters.customStyle

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.ui.ColorUtil
import com.jetbrains.rd.ide.model.CustomStyleHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.platform.daemon.toTextAttributes
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

class FrontendCustomStyleHighlighterModelHandler(
  private val editorColorsManager: EditorColorsManager
) : IProtocolHighlighterModelHandler {

  override fun accept(model: HighlighterModel): Boolean = model is CustomStyleHighlighterModel

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean = HighlighterModelAgnosticComparator.compare(model, highlighter)

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as CustomStyleHighlighterModel
    // Copies every field unchanged except the two offsets, which are passed last.
    return CustomStyleHighlighterModel(
      model.lightAttributes,
      model.darkAttributes,
      model.layer,
      model.isExactRange,
      model.documentVersion,
      model.isGreedyToLeft,
      model.isGreedyToRight,
      model.isThinErrorStripeMark,
      model.textToHighlight,
      model.textAttributesKey,
      model.id,
      model.properties,
      startOffset,
      endOffset
    )
  }

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    model as CustomStyleHighlighterModel
    highlighter as RangeHighlighterEx
    // The choice is made when this runs. For example, a scheme whose default background is dark
    // picks darkAttributes.
    val textAttributesModel = if (isDarkScheme()) model.darkAttributes else model.lightAttributes
    highlighter.textAttributes = textAttributesModel.toTextAttributes()
  }

  /**
   * Darkness is judged from the global scheme's default background colour, not from the editor's
   * own scheme.
   */
  private fun isDarkScheme() = ColorUtil.isDark(editorColorsManager.globalScheme.defaultBackground)
}
