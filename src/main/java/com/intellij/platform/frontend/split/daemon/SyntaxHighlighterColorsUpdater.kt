/*
 * Rebuilds multi-key layered syntax colors when the global color scheme changes.
 * globalSchemeChange only signals a shared flow. A coroutine started in init throttles those
 * signals to 500 ms and, on the EDT under any modality, walks every editor that has an editor
 * synchronizer. It refreshes each editor's own markup model, then each document's existing markup
 * models once, so highlighters whose forced attributes are LayeredTextAttributes get colors
 * resolved from the current scheme.
 */
package com.intellij.platform.frontend.split.daemon

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.util.LayeredTextAttributes
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.platform.util.coroutines.flow.throttle
import com.jetbrains.rdclient.document.editorSynchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest

class SyntaxHighlighterColorsUpdater(
  val coroutineScope: CoroutineScope
) : EditorColorsListener {
  /**
   * Holds at most one pending signal, so a burst of scheme changes collapses into one; the oldest
   * buffered Unit is dropped, which means tryEmit never fails.
   */
  private val updateFlow = MutableSharedFlow<Unit>(
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )

  init {
    coroutineScope.launch {
      updateFlow.throttle(500L).collectLatest {
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          updateAllEditors()
        }
      }
    }
  }

  private fun updateAllEditors() {
    val editors = EditorFactory.getInstance().editorList
      .filter { it.editorSynchronizer != null }

    for (editor in editors) {
      // Update all editor's markup
      updateMarkupModel(editor.markupModel, editor.colorsScheme)
    }

    // Editors of the same document share its document markup models, so grouping by document
    // updates each of them once; the last editor for each document supplies the scheme.
    for ((_, editor) in editors.associateBy { it.document }) {
      val scheme = editor.colorsScheme
      for (markupModel in DocumentMarkupModel.getExistingMarkupModels(editor.document)) {
        updateMarkupModel(markupModel, scheme)
      }
    }
  }

  override fun globalSchemeChange(scheme: EditorColorsScheme?) {
    updateFlow.tryEmit(Unit)
  }

  fun updateMarkupModel(markupModel: MarkupModel, scheme: EditorColorsScheme) {
    if (markupModel !is MarkupModelEx) return

    val highlighters = markupModel.allHighlighters

    for (highlighter in highlighters) {
      if (!highlighter.isValid || highlighter !is RangeHighlighterEx) continue

      val textAttributes = highlighter.forcedTextAttributes
      if (textAttributes !is LayeredTextAttributes) continue

      // Same keys against the current scheme, so the colors are resolved again rather than copied
      // from the old attributes.
      val newAttributes = LayeredTextAttributes.create(scheme, textAttributes.keys)

      markupModel.setRangeHighlighterAttributes(highlighter, newAttributes)
    }
  }
}
