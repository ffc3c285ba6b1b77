/*
 * Turns constrained inlay highlighter models from the protocol into editor inlays attached to
 * their highlighters. initialize converts the model's presentation tree with toPresentation, wraps
 * it in a root, and either updates the presentation of an existing inlay or creates an inline,
 * after-line-end or block inlay, storing it in highlighter.inlay. compare and move support
 * matching and shifting models, and every cast here relies on accept having admitted only
 * ConstrainedInlayHighlighterModel.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.BlockConstrainedPresentation
import com.intellij.codeInsight.hints.BlockConstraints
import com.intellij.codeInsight.hints.BlockInlayRenderer
import com.intellij.codeInsight.hints.HorizontalConstrainedPresentation
import com.intellij.codeInsight.hints.HorizontalConstraints
import com.intellij.codeInsight.hints.InlayContentListener
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.codeInsight.hints.InlineInlayRenderer
import com.intellij.codeInsight.hints.LinearOrderInlayRenderer
import com.intellij.codeInsight.hints.presentation.InlayTextMetricsStorage
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.RecursivelyUpdatingRootPresentation
import com.intellij.codeInsight.hints.presentation.ScaleAwarePresentationFactory
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.RangeMarkerImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.BlockConstrainsModel
import com.jetbrains.rd.ide.model.ConstrainedInlayHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.HorizontalConstraintsModel
import com.jetbrains.rd.ide.model.InlayWithPresentationEventsModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator

@Suppress("UnstableApiUsage")
class FrontendInlayWithPresentationModelHandler(private val editor: EditorImpl,
                                                val project: Project?,
                                                private val inlayEventsModel: InlayWithPresentationEventsModel)
  : IProtocolHighlighterModelHandler {
  /**
   * One metrics storage per editor, shared by every presentation this handler builds.
   */
  private val textMetricsStorage: InlayTextMetricsStorage = InlayHintsUtils.getTextMetricStorage(editor)

  override fun accept(model: HighlighterModel) = model is ConstrainedInlayHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    model as ConstrainedInlayHighlighterModel
    // The highlighter sticks to the right exactly when the inlay does not relate to preceding text,
    // so an inlay relating to preceding text stays with the text before it on edits.
    val relatesToPrecedingText = model.constraints.relatesToPrecedingText
    (highlighter as RangeMarkerImpl).isStickingToRight = !relatesToPrecedingText

    val factory = PresentationFactory(editor)
    val scaleFactory = ScaleAwarePresentationFactory(editor, factory)
    // When any part of the model cannot be converted, nothing is created or updated, and
    // highlighter.inlay keeps its previous value.
    val presentation = toPresentation(model.presentation.presentation, textMetricsStorage, model.id, inlayEventsModel, scaleFactory) ?: return
    val root = RecursivelyUpdatingRootPresentation(presentation)

    // An existing inlay keeps its object, offset and listener, and only its cached root gets the
    // new content. The model's constraints are not reapplied on this path.
    if (highlighter.inlay != null) {
      val cachedPresentation = (highlighter.inlay?.renderer as? LinearOrderInlayRenderer<*>)?.cachedPresentation as RecursivelyUpdatingRootPresentation?
      cachedPresentation?.update(root.content, editor, factory)
      return
    }

    val inlay = when (val modelConstraints = model.constraints) {
      is HorizontalConstraintsModel -> {
        val constraints = HorizontalConstraints(modelConstraints.priority, relatesToPrecedingText, modelConstraints.placedAtTheEndOfLine)
        val constrainedPresentation = HorizontalConstrainedPresentation(root, constraints)
        val renderer = InlineInlayRenderer(listOf(constrainedPresentation))
        if (constraints.placedAtTheEndOfLine)
          // This overload takes no priority, so the model priority is used only for inline and
          // block inlays.
          editor.inlayModel.addAfterLineEndElement(model.start, constraints.relatesToPrecedingText, renderer)
        else
          editor.inlayModel.addInlineElement(model.start, constraints.relatesToPrecedingText, constraints.priority, renderer)
      }
      is BlockConstrainsModel -> {
        val constraints = BlockConstraints(relatesToPrecedingText, modelConstraints.priority)
        val constrainedPresentation = BlockConstrainedPresentation(root, constraints)
        val renderer = BlockInlayRenderer(factory, listOf(constrainedPresentation))
        editor.inlayModel.addBlockElement(
          model.start,
          InlayProperties()
            .relatesToPrecedingText(relatesToPrecedingText)
            .showAbove(modelConstraints.showAbove)
            .showWhenFolded(modelConstraints.showWhenFolded)
            .priority(constraints.priority),
          renderer)
      }
      else -> return
    }

    // The add calls can return null, in which case highlighter.inlay is set to null.
    highlighter.inlay = inlay
    if (inlay != null) {
      (inlay.renderer as LinearOrderInlayRenderer<*>?)?.listener = InlayContentListener(inlay)
    }
  }

  /**
   * Only highlighters whose inlay has an InlineInlayRenderer can match; block inlays always
   * compare as different.
   */
  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    val inlay = highlighter.inlay ?: return false
    if (inlay.renderer !is InlineInlayRenderer) return false
    return HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel = (model as ConstrainedInlayHighlighterModel).move(startOffset, endOffset)
}
