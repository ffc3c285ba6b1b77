/*
 * Manages inline-completion inlays for one EditorImpl. initialize keeps a highlighter's inlay when
 * it already matches the model. Otherwise it disposes the old inlay and adds a new one to the
 * editor. compare requires both a matching inlay and equal shared highlighter fields, and move
 * rebuilds the model with new offsets. The highlighter's inlay property is the state that links
 * these steps.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.CompletionSuffixInlayHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

/**
 * The editor is fixed at construction, and every inlay this handler creates is added to it.
 */
internal class FrontendCompletionInlayModelHandler(private val editor: EditorImpl) : IProtocolHighlighterModelHandler {

  override fun accept(model: HighlighterModel) = model is CompletionSuffixInlayHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // Throws ClassCastException for any other model type, so callers must check accept first.
    model as CompletionSuffixInlayHighlighterModel
    val oldInlay = highlighter.inlay

    if (oldInlay != null) {
      // An inlay with the same placement, texts and attributes is kept as it is, which avoids
      // removing and re-adding it.
      if (model.compare(oldInlay)) return

      // Disposing the inlay removes it from the editor.
      Disposer.dispose(oldInlay)
      // Cleared before the new inlay is created, so if addInlay throws, the highlighter does not
      // point at a disposed inlay.
      highlighter.inlay = null
    }
    val inlay = model.addInlay(editor)
    highlighter.inlay = inlay
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    model as CompletionSuffixInlayHighlighterModel

    // A highlighter that has no inlay yet never matches, so the caller treats it as different from
    // the model.
    val inlay = highlighter.inlay ?: return false
    return model.compare(inlay) && HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    val thisMove = model as CompletionSuffixInlayHighlighterModel

    // All fields except the offsets are copied positionally, so the argument order must match the
    // constructor.
    return CompletionSuffixInlayHighlighterModel(thisMove.blocks,
                                                 thisMove.isSuffix,
                                                 thisMove.layer,
                                                 thisMove.isExactRange,
                                                 thisMove.documentVersion,
                                                 thisMove.isGreedyToLeft,
                                                 thisMove.isGreedyToRight,
                                                 thisMove.isThinErrorStripeMark,
                                                 thisMove.textToHighlight,
                                                 thisMove.textAttributesKey,
                                                 thisMove.id,
                                                 thisMove.properties,
                                                 startOffset,
                                                 endOffset
    )
  }
}
