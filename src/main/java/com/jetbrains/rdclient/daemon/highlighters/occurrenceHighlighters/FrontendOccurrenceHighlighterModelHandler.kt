/*
 * Handles occurrence highlighter models on the frontend for a single editor. initialize resolves
 * text attributes and keeps the highlighter visible inside folded regions. It also registers the
 * highlighter with HighlightManagerImpl together with the model's hide flags, and deinitialize
 * reverses that registration through the editor's project. compare delegates to the model-agnostic
 * comparator, and move rebuilds the model, flags included, at new offsets.
 */
package com.jetbrains.rdclient.daemon.highlighters.occurrenceHighlighters

import com.intellij.codeInsight.highlighting.HighlightManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.OccurrenceHighlighterModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

class FrontendOccurrenceHighlighterModelHandler(private val editor: Editor) : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel) =
    model is OccurrenceHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    with(model as OccurrenceHighlighterModel) {
      textAttributesKey?.let { highlighter.textAttributesKey = TextAttributesRegistrationHost.getInstance().getTextAttributesKey(it) }
      (highlighter as RangeHighlighterEx).isVisibleIfFolded = true
      // Registration under this editor, with the model's hide flags, is what deinitialize later
      // reverses with removeSegmentHighlighter.
      HighlightManagerImpl.addEditorHighlighterWithHideFlags(editor, highlighter, (model as OccurrenceHighlighterModel).flags)
    }
  }

  override fun deinitialize(highlighter: RangeHighlighter) {
    // An editor with no project skips the removal entirely, leaving the highlighter registered
    // with the highlight manager.
    val project = editor.project ?: return
    HighlightManagerImpl.getInstance(project).removeSegmentHighlighter(editor, highlighter)
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    return HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    with(model as OccurrenceHighlighterModel) {
      return OccurrenceHighlighterModel(
        (model as OccurrenceHighlighterModel).flags,
        layer,
        isExactRange,
        documentVersion,
        isGreedyToLeft,
        isGreedyToRight,
        isThinErrorStripeMark,
        textToHighlight,
        textAttributesKey,
        id,
        properties,
        startOffset,
        endOffset)
    }
  }
}
