package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.ActionCallStrategyKind

/**
 * Always apply "select word at caret" action on frontend first.
 * If a frontend async editor action is still executing, then force frontend for "select word" action too.
 */
class FrontendSelectWordAtCaretActionHandlerCustomizer : FrontendEditorActionHandlerStrategyCustomizer {
  override fun getCustomStrategy(actionId: String, editor: Editor, caret: Caret?, dataContext: DataContext, fileType: FileType?): ActionCallStrategyKind? {
    // The current-caret variant is forced frontend-first unconditionally.
    if (actionId == "EditorSelectWordAtCurrentCaret") {
      return ActionCallStrategyKind.FrontendFirst
    }
    // Plain select word goes frontend-first only while a frontend async action is executing;
    // otherwise it keeps its default strategy.
    if (actionId == "EditorSelectWord" && FrontendAsyncEditorActionHandler.isExecuting()) {
      return ActionCallStrategyKind.FrontendFirst
    }
    return null
  }
}
