/*
 * Records the open text editors and their caret offsets when the frontend connection drops and
 * reopens them after reconnecting. storeData collects the text editors, moves the selected one to
 * the end and keys each caret offset by its thin-client file id. applyData replays those entries
 * in the same order through the guest navigation service, so the selected file is navigated to
 * last. In the controller process, storeData returns an empty state and applyData does nothing.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.file
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.platform.frontend.split.connection.FrontendReconnectListener
import com.intellij.util.application
import com.intellij.util.concurrency.NonUrgentExecutor
import com.jetbrains.rd.ide.model.NavigationByFileId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.thinclient.fs.ThinClientVirtualFile

class EditorRestoreReconnectListener : FrontendReconnectListener<EditorRestoreReconnectListener.State> {

  data class State(val editors: List<NavigationByFileId>)

  override fun storeData(project: Project): State {
    if (FrontendProcessInfo.isController()) {
      return State(emptyList())
    }

    val fileEditorManager = FileEditorManager.getInstance(project)
    val filesAndOffsets: MutableList<TextEditor> = fileEditorManager.allEditors.filterIsInstance<TextEditor>().toMutableList()
    val selectedEditor = fileEditorManager.selectedEditor
    if (selectedEditor is TextEditor) {
      // the selected editor goes last so it is restored on top
      filesAndOffsets.removeIf { it.file == selectedEditor.file }
      filesAndOffsets.add(selectedEditor)
    }

    /**
     * buildMap keeps insertion order and one offset per file id, so a later editor for the same
     * file overwrites the earlier offset but keeps that file's original position.
     */
    val data = buildMap {
      for (fileEditor in filesAndOffsets) {
        val offset = fileEditor.editor.caretModel.offset
        // Editors whose document does not resolve to a ThinClientVirtualFile have no file id and
        // are skipped.
        val file = FileDocumentManager.getInstance().getFile(fileEditor.editor.document) as? ThinClientVirtualFile ?: continue
        put(file.fileId, offset)
      }
    }

    val editors = data.entries.map { NavigationByFileId(it.key, it.value, project.getRdProjectId()) }

    return State(editors)
  }

  override fun applyData(project: Project, data: State) {
    if (FrontendProcessInfo.isController()) {
      return
    }

    // Navigation is queued on the non-urgent executor and then handed to the EDT with invokeLater,
    // so restoring happens after applyData has returned.
    NonUrgentExecutor.getInstance().execute {
      application.invokeLater {
        val navigationService = project.service<FrontendGuestNavigationService>()
        for (it in data.editors) {
          navigationService.navigateViaBackend(it.fileId, it.offset)
        }
      }
    }
  }
}
