/*
 * Checks the tab host that binds frontend tabs to backend composites. A navigate event fired on
 * the protocol model opens and selects a new tab, and the backend is told which editor is
 * selected. Closing that tab removes its composite and moves the selection, as reported to the
 * backend, back to the remaining editor. The composite map is read once and checked both before
 * and after the close.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.file
import com.jetbrains.rd.ide.model.NavigationByPath
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.ide.model.projectDocumentOperationModel
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.editors.FrontendFileEditorHost.Companion.fileEditorId
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** D5: editor tabs of backend files, opened from either side, bound to the backend's composites. */
class FrontendFileEditorHostTest {
  @Test
  fun `a tab the backend opens is shown and selected, selections go to the backend, and closing it removes its composite`() {
    val client = editorsClient()
    val first = client.openEditor("a.txt", "a")
    val project = client.project()
    Files.writeString(client.folder.resolve("b.txt"), "b")
    val session = client.onEdt { project.frontendProjectSessionOrNull!! }
    // The navigate signal is fired as the backend would fire it, asking for b.txt at offset 0 with
    // no further target.
    client.onEdt { session.protocolModel.projectDocumentOperationModel.navigate.fire(NavigationByPath("b.txt", 0, null)) }
    val manager = FileEditorManager.getInstance(project)
    val second = waitFor { (manager.selectedEditor as? TextEditor)?.takeIf { it.file?.name == "b.txt" } }
    assertEquals(listOf("a.txt", "b.txt"), client.onEdt { manager.openFiles.map { it.name } })
    // The tab's fileEditorId carries a compositeId, which is the key of the tab's composite in the
    // protocol model.
    val secondId = client.onEdt { second.fileEditorId!! }
    // The backend side records the last selection the frontend reported, so it must already name
    // the new tab.
    assertEquals(secondId, client.backend.documents.selectedEditor)

    val composites = client.onEdt { session.protocolModel.fileEditorsModel.composites }
    assertTrue(client.onEdt { composites.containsKey(secondId.compositeId) })
    client.onEdt { manager.closeFile(second.file!!) }
    // The check runs without a wait, so the composite must be gone as soon as closeFile returns.
    assertTrue(client.onEdt { !composites.containsKey(secondId.compositeId) })
    // With b.txt closed, a.txt is selected again, and that change must also have reached the
    // backend.
    val firstId = client.onEdt { manager.allEditors.single { (it as TextEditor).editor == first }.fileEditorId }
    assertEquals(firstId, client.backend.documents.selectedEditor)
    client.stop()
  }
}
