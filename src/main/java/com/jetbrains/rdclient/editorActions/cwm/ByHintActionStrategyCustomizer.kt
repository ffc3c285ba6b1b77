/*
 * Picks the backend-when-available-by-hint strategy for an action when the editor holds a hint for
 * that action at the caret offset. Otherwise it offers no strategy.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.util.isActionAvailableByHint
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.services.IdeBackend

class ByHintActionStrategyCustomizer : FrontendEditorActionHandlerStrategyCustomizer {
  private val logger = Logger.getInstance(ByHintActionStrategyCustomizer::class.java)

  override fun getCustomStrategy(
    actionId: String,
    editor: Editor,
    caret: Caret?,
    dataContext: DataContext,
    fileType: FileType?
  ): ActionCallStrategyKind? {
    // Hints are read through an EditorEx extension, so any other editor gets no strategy.
    if (editor !is EditorEx) return null
    val offset: Int
    // With no caret given, the editor's current caret supplies the offset.
    val caret = caret ?: editor.caretModel.currentCaret
    offset = caret.offset

    val project = editor.project
    // A missing project or missing backend service falls back to the kind string "remote".
    val backendKind = project?.service<IdeBackend>()?.kind ?: "remote"
    val availableByHint = editor.isActionAvailableByHint(offset, actionId, backendKind)
    // Only an explicit true counts; false and null both fall through to return null.
    if (availableByHint == true) {
      if (logger.isTraceEnabled) {
        logger.trace("Editor $editor has action hint on offset=$offset for action=$actionId. ${ActionCallStrategyKind.BackendWhenAvailableByHint} will be returned.")
      }
      return ActionCallStrategyKind.BackendWhenAvailableByHint
    }
    return null
  }
}
