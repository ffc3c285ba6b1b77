package com.jetbrains.thinclient.projectView

import com.intellij.ide.DataManager
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.codeWithMe.model.RdProjectViewSelectByPath
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.BackendUi
import java.nio.file.Files

class ThinClientCopyPasteProviderTest {
  /** Starts the program with a file in the folder and selects the file's node in the project view's tree. */
  private fun selected(): Pair<TestClient, ThinClientProjectViewPane> {
    val client = TestClient()
    // The file is written before the project opens, so the pane's first load of the folder
    // includes it.
    Files.writeString(client.folder.resolve("a.txt"), "a\n")
    val project = client.project()
    val pane = waitFor { ProjectView.getInstance(project).getProjectViewPaneById(BackendUi.PANE_ID) as? ThinClientProjectViewPane }
    val model = client.backend.openSolutions.single().projectViewModel.panes.getValue(BackendUi.PANE_ID) as RdProjectViewAsyncPane
    // A selection that comes before the pane has loaded the folder finds no node: the backend sends it again until one is selected.
    repeat(10) {
      client.onEdt { model.select.fire(RdProjectViewSelectByPath(client.folder.resolve("a.txt").toString(), false)) }
      // waitFor throws on timeout. runCatching turns that into another try, and the first success
      // returns.
      if (runCatching { waitFor(2_000) { pane.selectedUserObjects.singleOrNull() as? ThinClientProjectViewNode } }.isSuccess) return client to pane
    }
    error("The file's node was never selected")
  }

  @Test
  fun `copy, cut and delete of a selected node run as the backend's actions and a cut node is marked, without write access or a selection paste and New are off`() {
    val (client, pane) = selected()
    // A selection sent again while the first was on its way may still be replacing the node.
    val node = waitFor { pane.selectedUserObjects.singleOrNull() as? ThinClientProjectViewNode }
    // The data context is read on the EDT from the tree, with the node selected.
    val context = client.onEdt { DataManager.getInstance().getDataContext(pane.tree) }
    client.onEdt {
      val provider = PlatformDataKeys.DELETE_ELEMENT_PROVIDER.getData(context)!!
      // The backend stand-in grants no file access: the edit actions are offered as unavailable.
      assertFalse(provider.canDeleteElement(context))
      PlatformDataKeys.COPY_PROVIDER.getData(context)!!.performCopy(context)
      PlatformDataKeys.CUT_PROVIDER.getData(context)!!.performCut(context)
      // deleteElement is called although canDeleteElement is false, and it still reaches the
      // backend as an action.
      provider.deleteElement(context)
    }
    // The backend receives the actions asynchronously, in the order they were performed.
    waitFor { client.backend.actions.received.takeIf { it.size == 3 } }
    assertEquals(listOf("\$Copy", "\$Cut", "\$Delete"), client.backend.actions.received.map { it.actionId })
    // A cut marks the node locally by its id.
    assertTrue(ThinClientCopyPasteProvider.getCutMarker().isCutElement(node.id))

    client.onEdt { pane.tree.clearSelection() }
    val emptyContext = client.onEdt { DataManager.getInstance().getDataContext(pane.tree) }
    // With nothing selected, there is nothing to paste into, so paste is off.
    assertFalse(client.onEdt { PlatformDataKeys.PASTE_PROVIDER.getData(emptyContext)!!.isPastePossible(emptyContext) })

    val newGroup = ActionManager.getInstance().getAction("NewGroup")!!
    // The event uses the project view's popup place and the empty context. The presentation then
    // reports the group as disabled.
    val event = AnActionEvent.createFromDataContext("ProjectViewPopup", null, emptyContext)
    client.onEdt { newGroup.update(event) }
    assertFalse(event.presentation.isEnabled)
    client.stop()
  }
}
