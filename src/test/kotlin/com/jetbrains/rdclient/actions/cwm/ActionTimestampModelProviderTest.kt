/*
 * Checks the timestamp models that describe an action's context for the backend. From an editor's
 * context the set holds the project, the editor's text control id, and one caret with its offset,
 * selection, and document id and version. The validator rejects a stored set once the caret has
 * moved. A soft update keeps each caret's offset but takes the document's current version. A
 * backend action run at a project view node with a status bar sends the node's pane and id and the
 * bar's selected file editor.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.ide.DataManager
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.wm.WindowManager
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.DocumentTimestampModel
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.ProjectViewTimestampModel
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdaterDelegate
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.actions.openBoundEditor
import com.jetbrains.thinclient.editors.FrontendFileEditorHost
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.BackendUi
import standin.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Job A4: the timestamps of an action's context, their validation and their soft update. */
class ActionTimestampModelProviderTest {
  /**
   * A new editors client is made for each test instance and stopped after each test.
   */
  private val test = editorsClient()

  @AfterEach
  fun stop() = test.stop()

  /**
   * Builds the set for Test.Action from the data context of the editor's content component, as an
   * action invoked in the editor would see it.
   */
  private fun timestamps(editor: Editor): ActionTimestampSetModel = test.onEdt {
    ActionTimestampModelProvider.createTimestampModelSet("Test.Action", DataManager.getInstance().getDataContext(editor.contentComponent), false)
  }

  @Test
  fun `an editor's context is stamped with its project, text control, document version and caret`() {
    val editor = test.openBoundEditor("a.txt", "hello world")
    test.onEdt {
      editor.caretModel.moveToOffset(5)
      // The caret at 5 with a selection from 2 to 5 lets the caret model be checked for both
      // offset and range.
      editor.caretModel.primaryCaret.setSelection(2, 5)
    }

    val set = timestamps(editor)

    // The project model carries only the project's rd id.
    assertEquals(ProjectTimestampModel(test.project().rdProjectId), set.models.filterIsInstance<ProjectTimestampModel>().single())
    val editorModel = set.models.filterIsInstance<EditorTimestampModel>().single()
    assertEquals(test.onEdt { editor.textControlId }, editorModel.editorId)
    val caret = editorModel.carets.single()
    assertEquals(5, caret.offset.offset)
    assertEquals(2 to 5, caret.selection.range.startOffset to caret.selection.range.endOffset)
    val project = test.project()
    val synchronizer = test.onEdt { editor.document.getDocumentSynchronizer(project) as PatchEngineDocumentSynchronizer }
    // The caret's document stamp must pair the synchronizer's document id with the version it
    // holds now.
    assertEquals(DocumentTimestampModel(synchronizer.documentId, test.onEdt { synchronizer.version }), caret.offset.document)
  }

  @Test
  fun `a context whose caret moved no longer validates`() {
    val editor = test.openBoundEditor("b.txt", "hello world")
    val requested = timestamps(editor)
    // Comparing with a fresh set from the unchanged editor validates, so the later failure comes
    // only from the caret move.
    assertTrue(FrontendActionTimestampValidator.validateActualTimestampSetModel("Test.Action", requested, timestamps(editor)))

    // Moving the caret from 0 to 3 changes the caret model without changing the text.
    test.onEdt { editor.caretModel.moveToOffset(3) }

    assertFalse(FrontendActionTimestampValidator.validateActualTimestampSetModel("Test.Action", requested, timestamps(editor)))
  }

  @Test
  fun `a soft update brings the document version of each caret up to date and keeps the offsets`() {
    val editor = test.openBoundEditor("c.txt", "hello")
    val old = timestamps(editor)
    // The backend inserts "> " at offset 0, and the edit reaches the editor asynchronously, so the
    // test waits for the new text.
    test.onEdt { test.backend.engine.change(editor.textControlId!!.documentId, 0, 0, "> ") }
    waitFor { editor.document.text.takeIf { it == "> hello" } }

    val updated = test.onEdt {
      FrontendActionTimestampSoftUpdaterDelegate.softUpdate("Test.Action", DataManager.getInstance().getDataContext(editor.contentComponent), old)
    }

    val oldCaret = old.models.filterIsInstance<EditorTimestampModel>().single().carets.single()
    val newCaret = updated.models.filterIsInstance<EditorTimestampModel>().single().carets.single()
    // The offset stays the old one even though the insert shifted the text by two characters.
    assertEquals(oldCaret.offset.offset, newCaret.offset.offset)
    assertNotEquals(oldCaret.offset.document.version, newCaret.offset.document.version)
    // The updated document stamp equals one made freshly, so it holds the current version rather
    // than just a different one.
    assertEquals(timestamps(editor).models.filterIsInstance<EditorTimestampModel>().single().carets.single().offset.document, newCaret.offset.document)
  }

  @Test
  fun `a backend action run at a project view node with the status bar sends the node's tree and the bar's current editor`() {
    val project = test.project()
    val statusBar = test.onEdt { WindowManager.getInstance().getStatusBar(project)!! }
    test.openBoundEditor("d.txt", "text")
    // The project view pane appears asynchronously, so the test waits for it under the pane id of
    // the test UI.
    val pane = waitFor { ProjectView.getInstance(project).getProjectViewPaneById(BackendUi.PANE_ID) as? ThinClientProjectViewPane }
    // The node is built on the first item in the pane's binding model, once there is one.
    val node = ThinClientProjectViewNode(pane.binding, waitFor { pane.binding.model.items.keys.firstOrNull() }, null)
    test.onEdt { test.backend.actions.publish(ActionBaseModel("Backend.Nodes", PresentationModel("Backend.Nodes"))) }
    waitFor { ActionManager.getInstance().getAction("Backend.Nodes") }
    // The context names no editor, only the project, the node as the selected item and the status
    // bar.
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project)
      .add(PlatformCoreDataKeys.SELECTED_ITEMS, arrayOf<Any>(node)).add(PlatformDataKeys.STATUS_BAR, statusBar).build()

    val console = Console(test.client, PrintStream(ByteArrayOutputStream()))
    assertEquals("Action Backend.Nodes performed", test.onEdt { console.runAction("Backend.Nodes", context) })

    // The call request reaches the test backend asynchronously, and exactly one is expected.
    val models = waitFor { test.backend.engine.received.filterIsInstance<RdCallActionRequest>().singleOrNull() }.timestampSetModel.models
    assertEquals(ProjectViewTimestampModel(BackendUi.PANE_ID, listOf(node.id!!)), models.filterIsInstance<ProjectViewTimestampModel>().single())
    // The status bar model must name the file editor selected in the project, which is the one for
    // d.txt opened above.
    val editorId = test.onEdt { with(FrontendFileEditorHost) { FileEditorManager.getInstance(project).selectedEditor?.fileEditorId } }
    assertNotNull(editorId)
    assertEquals(StatusBarTimestampModel(editorId), models.filterIsInstance<StatusBarTimestampModel>().single())
  }
}
