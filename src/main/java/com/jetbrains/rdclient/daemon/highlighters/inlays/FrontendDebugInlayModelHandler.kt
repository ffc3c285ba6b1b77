/*
 * Turns inline debug value models from the protocol into after-line-end inlays in one editor, each
 * attached to its range highlighter. accept filters the incoming models, initialize creates or
 * refreshes the inlay, compare decides whether a highlighter already shows a given model, and move
 * rebuilds a model at new offsets. The inlay's renderer holds the current model, so both compare
 * and the reuse path in initialize depend on that renderer being a FrontendDebugRenderer.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.impl.inline.InlineDebugRendererBase
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.InlineDebugRendererModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
open class FrontendDebugInlayModelHandler(
  private val editor: EditorImpl,
) : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel): Boolean {
    return model is InlineDebugRendererModel && model.specialRenderId == ""
  }

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    // The cast throws ClassCastException for any other model type, so only models that pass accept
    // should reach this method.
    model as InlineDebugRendererModel

    val oldInlay = highlighter.inlay
    if (oldInlay != null) {
      // If the existing inlay is drawn by this renderer type, it is kept and refreshed in place;
      // update() recomputes its size after the text changes.
      when (val renderer = oldInlay.renderer) {
        is FrontendDebugRenderer -> {
          renderer.updateFromModel(model)
          oldInlay.update()
          return
        }
        else -> {
          // Any other renderer is disposed and detached from the highlighter, so that a fresh
          // inlay can be created below.
          Disposer.dispose(oldInlay)
          highlighter.inlay = null
        }
      }
    }

    val properties = InlayProperties()
      .disableSoftWrapping(true)
      .priority(if (model.isCustomNode) 0 else -1)
    val inlay = editor.inlayModel.addAfterLineEndElement(
      model.start,
      properties,
      createRender(model, highlighter),
    )
    highlighter.inlay = inlay
  }

  /**
   * Subclasses can supply a different renderer, but compare and the reuse path in initialize only
   * recognise FrontendDebugRenderer.
   */
  protected open fun createRender(model: InlineDebugRendererModel, highlighter: RangeHighlighter): InlineDebugRendererBase {
    return FrontendDebugRenderer(model, highlighter)
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    if (!HighlighterModelAgnosticComparator.compare(model, highlighter)) {
      return false
    }

    // A highlighter without an inlay never matches.
    val inlay = highlighter.inlay ?: return false
    val renderer = inlay.renderer
    // Matches only when the inlay's renderer holds a model equal to the incoming one.
    return renderer is FrontendDebugRenderer && renderer.model == model
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as InlineDebugRendererModel
    // Copies every field of the model and replaces only the start and end offsets.
    return InlineDebugRendererModel(
      model.coloredText,
      model.isInExecutionPointHighlight,
      model.isCustomNode,
      model.isErrorMessage,
      model.specialRenderId,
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
}
