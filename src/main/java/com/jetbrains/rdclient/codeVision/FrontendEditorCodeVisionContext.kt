/*
 * Tracks code vision lenses that arrive from the backend for one editor and passes them into that
 * editor's code vision model. A caller marks lenses as pending with notifyPendingBackendLenses,
 * which makes hasAnyPendingLenses true. It then delivers them with setBackendResults, which stores
 * them, updates the model, asks the context to resubmit and clears the pending flag. Both calls
 * assert the dispatch thread.
 */
package com.jetbrains.rdclient.codeVision

import com.intellij.codeInsight.codeVision.EditorCodeVisionContext
import com.intellij.codeInsight.codeVision.EditorCodeVisionContextExtension
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.util.application
import kotlin.sequences.Sequence

class FrontendEditorCodeVisionContext(private val editorContext: EditorCodeVisionContext) : EditorCodeVisionContextExtension {
  private var backendResults : List<RangeHighlighter> = emptyList()
  private var hasPendingBackendLenses = false

  override val hasAnyPendingLenses: Boolean
    get() = hasPendingBackendLenses

  fun notifyPendingBackendLenses() {
    application.assertIsDispatchThread()
    if(!hasPendingBackendLenses) logger.trace("Have pending backend lenses")
    hasPendingBackendLenses = true
  }

  fun setBackendResults(lenses : List<RangeHighlighter>) {
    application.assertIsDispatchThread()
    logger.trace("Have new backend lenses " + lenses.size)
    backendResults = lenses
    editorContext.codeVisionModel.addOrUpdateLenses(lenses)
    editorContext.resubmitThings()
    hasPendingBackendLenses = false
  }

  override fun clearLenses() = setBackendResults(emptyList())

  /**
   * Highlighters whose range has been invalidated are filtered out lazily each time this is read.
   */
  override val validResult : Sequence<RangeMarker> get() = backendResults.asSequence().filter(RangeMarker::isValid)
}
