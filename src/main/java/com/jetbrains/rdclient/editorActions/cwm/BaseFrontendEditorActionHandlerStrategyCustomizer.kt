/*
 * Lets subclasses supply a strategy set for each request and reduces that set to one strategy. It
 * picks the entry whose file types and action ids both match the request.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.ActionCallStrategyKind

abstract class BaseFrontendEditorActionHandlerStrategyCustomizer : FrontendEditorActionHandlerStrategyCustomizer {
  override fun getCustomStrategy(
    actionId: String,
    editor: Editor,
    caret: Caret?,
    dataContext: DataContext,
    fileType: FileType?
  ): ActionCallStrategyKind? =
    getCallStrategyInfo(actionId, editor, caret, dataContext, fileType)?.run {
      // find returns the first match in the set's iteration order, so overlapping entries yield
      // whichever comes first. A null file type never matches.
      infoSet.find { it.fileTypes.contains(fileType) && it.actionIds.contains(actionId) }
    }?.strategy

  abstract fun getCallStrategyInfo(
    actionId: String,
    editor: Editor,
    caret: Caret?,
    dataContext: DataContext,
    fileType: FileType?,
  ): ActionCallStrategyInfoSet?
}
