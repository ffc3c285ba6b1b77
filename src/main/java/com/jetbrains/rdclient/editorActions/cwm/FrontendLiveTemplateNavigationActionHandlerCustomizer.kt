/*
 * Forces frontend-only handling of next and previous live template variable navigation while the
 * editor has an active template state. Every other case returns null.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.ActionCallStrategyKind

/**
 * Force frontend for navigating when there is an active live template session.
 */
class FrontendLiveTemplateNavigationActionHandlerCustomizer : FrontendEditorActionHandlerStrategyCustomizer {
  override fun getCustomStrategy(
    actionId: String,
    editor: Editor,
    caret: Caret?,
    dataContext: DataContext,
    fileType: FileType?,
  ): ActionCallStrategyKind? {
    if (actionId == "NextTemplateVariable" || actionId == "PreviousTemplateVariable") {
      // A null template state means no live template session is running, so even these two actions
      // fall through to null.
      if (TemplateManagerImpl.getTemplateState(editor) != null) {
        return ActionCallStrategyKind.FrontendOnly
      }
    }
    // Null means this customizer states no strategy for the action.
    return null
  }
}
