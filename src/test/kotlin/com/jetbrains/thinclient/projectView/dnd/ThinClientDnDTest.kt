/*
 * Tests a drag and drop move in the backend's project view pane on the client. A file node is
 * selected through the backend and dragged with the pane's drag source onto a folder node. The
 * test then checks that the file has moved into that folder on disk. The drop event is built from
 * the drag bean and the center of the folder's row, then passed through the pane's drop target,
 * first update and then drop.
 */
package com.jetbrains.thinclient.projectView.dnd

import com.intellij.ide.dnd.DnDAction
import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDManager
import com.intellij.ide.projectView.ProjectView
import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.codeWithMe.model.RdProjectViewSelectByPath
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.BackendUi
import java.awt.Point
import java.nio.file.Files

class ThinClientDnDTest {
  @Test
  fun `a file node dragged onto a folder node is moved into that folder by the backend`() {
    val client = TestClient()
    Files.writeString(client.folder.resolve("a.txt"), "a\n")
    Files.createDirectory(client.folder.resolve("sub"))
    val project = client.project()
    val pane = waitFor { ProjectView.getInstance(project).getProjectViewPaneById(BackendUi.PANE_ID) as? ThinClientProjectViewPane }
    val model = client.backend.openSolutions.single().projectViewModel.panes.getValue(BackendUi.PANE_ID) as RdProjectViewAsyncPane
    // A selection that comes before the pane has loaded the folder finds no node: the backend sends it again until one is selected.
    val file = (1..10).firstNotNullOfOrNull {
      client.onEdt { model.select.fire(RdProjectViewSelectByPath(client.folder.resolve("a.txt").toString(), false)) }
      // A wait that times out counts as a miss, and the next attempt fires the selection again;
      // ten misses fail the test.
      runCatching { waitFor(2_000) { pane.selectedUserObjects.singleOrNull() as? ThinClientProjectViewNode } }.getOrNull()
    } ?: error("The file's node was never selected")
    assertEquals("a.txt", file.name)
    // Scans the tree's rows for the node named sub; the wait repeats while no such row is loaded
    // yet.
    val folderPath = waitFor { (0 until pane.tree.rowCount).map(pane.tree::getPathForRow).firstOrNull { (it.lastPathComponent as? ThinClientProjectViewNode)?.name == "sub" } }

    val event = client.onEdt {
      // The file node was selected above, so the drag starts from it with a move action.
      val bean = DnDManager.getInstance().getSource(pane.tree)!!.startDragging(DnDAction.MOVE, Point())!!
      val bounds = pane.tree.getPathBounds(folderPath)!!
      // The drop point is the middle of the sub row, so the target finds the folder node under it.
      DnDEvent(DnDAction.MOVE, bean.attachedObject, Point(bounds.centerX.toInt(), bounds.centerY.toInt()))
    }
    val target = DnDManager.getInstance().getTarget(pane.tree)!!
    // update must accept the move at that point before drop is called.
    assertTrue(client.onEdt { target.update(event) })
    client.onEdt { target.drop(event) }

    // The backend moves the file, so the test waits until the new path exists on disk before
    // checking that the old one is gone.
    waitFor { client.folder.resolve("sub/a.txt").takeIf { Files.exists(it) } }
    assertFalse(Files.exists(client.folder.resolve("a.txt")))
    client.stop()
  }
}
