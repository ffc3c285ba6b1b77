/*
 * Declares an extension point through which plugins can pick a call strategy for an editor action
 * from its id, editor, caret, data context and file type. The implementations shown return null
 * for actions they leave alone.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.ActionCallStrategyKind

interface FrontendEditorActionHandlerStrategyCustomizer {
  companion object {
    val EP = ExtensionPointName.create<FrontendEditorActionHandlerStrategyCustomizer>("com.intellij.rdclient.editorActionHandlerStrategyCustomizer")
  }

  fun getCustomStrategy(actionId: String, editor: Editor, caret: Caret?, dataContext: DataContext, fileType: FileType?): ActionCallStrategyKind?
}
