/*
 * Sends the editor's cut, copy and paste actions through the frontend-first call strategy. For any
 * other action id it returns null, so it supplies no custom strategy for those.
 */
package com.jetbrains.thinclient.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionHandlerStrategyCustomizer

class CopyActionsStrategyCustomizer : FrontendEditorActionHandlerStrategyCustomizer {
    override fun getCustomStrategy(actionId: String, editor: Editor, caret: Caret?, dataContext: DataContext, fileType: FileType?): ActionCallStrategyKind? {
        // Only the action id is checked. The editor, caret, data context and file type never
        // change the result, so "EditorPaste" gets FrontendFirst in any file.
        return when (actionId) {
            "EditorCut" -> ActionCallStrategyKind.FrontendFirst
            "EditorCopy" -> ActionCallStrategyKind.FrontendFirst
            "EditorPaste" -> ActionCallStrategyKind.FrontendFirst
            else -> null
        }
    }
}
