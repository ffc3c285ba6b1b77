/*
 * Inside one blocking read action, records the editor from the data context: its text control id
 * and one caret timestamp per caret. Each caret timestamp holds the caret's offset and selection
 * range, both tied to the current document version. getAffectedEditors and getAffectedDocuments
 * later read an EditorTimestampModel back into the editor id and its document id, and they return
 * empty lists for any other model type.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.injected.editor.EditorWindow
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.editor.Editor
import com.intellij.util.SmartList
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.document.textControlId

class EditorTimestampModelProvider : ActionTimestampModelProvider {

  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? = runReadActionBlocking {
    // A missing editor, project or text control id makes the whole provider return null.
    val editor = findEditor(dataContext) ?: return@runReadActionBlocking null
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return@runReadActionBlocking null
    val editorId = editor.textControlId ?: return@runReadActionBlocking null
    val caretModel = editor.caretModel
    // Carets whose document has no PatchEngineDocumentSynchronizer come back null from
    // CommonTimestampsData and are dropped, so the list can be shorter than the caret count or
    // even empty.
    val caretTimestampModels = caretModel.allCarets.mapNotNull { caret ->
      CommonTimestampsData.createCaretTimestampModel(project, caret)
    }
    EditorTimestampModel(editorId, caretTimestampModels)
  }

  override fun getAffectedEditors(timestampModel: ActionTimestampModel): List<TextControlId> {
    return when (timestampModel) {
      is EditorTimestampModel -> SmartList(timestampModel.editorId)
      else -> emptyList()
    }
  }

  /**
   * The document id is taken from the editor id itself, not from the caret timestamps.
   */
  override fun getAffectedDocuments(timestampModel: ActionTimestampModel): List<RdDocumentId> {
    return when (timestampModel) {
      is EditorTimestampModel -> SmartList(timestampModel.editorId.documentId)
      else -> emptyList()
    }
  }

  private fun findEditor(dataContext: DataContext): Editor? {
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return null
    // An EditorWindow is unwrapped to its delegate, so the id and caret offsets refer to the
    // delegate editor rather than the window.
    return if (editor is EditorWindow) editor.delegate else editor
  }
}
