/*
 * Runs a popup action picked in the editor by firing the model's actionExecuted signal with a
 * snapshot of the editor's data context.
 */
package com.jetbrains.rdclient.intentions

import com.intellij.codeInsight.hint.QuestionAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.jetbrains.rd.actions.RdDataContextManager
import com.jetbrains.rd.ide.model.PopupActionModel

class FrontendQuestionAction(
  private val logger: Logger,
  private val editor: Editor,
  private val popupActionModel: PopupActionModel,
) : QuestionAction {
  /**
   * Returns true on every path, including the ones where nothing is fired.
   */
  override fun execute(): Boolean {
    val ex = editor as? EditorEx
    // Only an EditorEx exposes a data context here, so any other editor is logged as an error and
    // skipped.
    val data = ex?.dataContext ?: run {
      logger.error("Unexpected editor type.")
      return true
    }

    val project = CommonDataKeys.PROJECT.getData(data)
    // Without a project in the context, the action is silently dropped.
    if (project == null) {
      return true
    }

    popupActionModel.actionExecuted.fire(RdDataContextManager.createDataContextModel(data))

    return true
  }
}
