/*
 * Opens two editors with asynchronous composite loading switched on. It then adds a composite id
 * directly to the session's fileEditorsModel that no frontend tab holds, and compares the
 * collector's backend and frontend lists. After closing one tab it checks the frontend list again.
 * Last, it checks whether the ShowOpenedCompositesOnBothSides action is enabled with a project and
 * without one.
 */
package com.jetbrains.rdclient.fileEditors.diagnostics

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** D6: the diagnostic of the editor composites open on the backend and on the frontend. */
class FrontendOpenedCompositesCollectorTest {
  /**
   * Runs the action's update against a data context that holds only the project, or an empty
   * context when project is null, and reports isEnabledAndVisible.
   */
  private fun enabled(project: Project?): Boolean {
    val action = ActionManager.getInstance().getAction("ShowOpenedCompositesOnBothSides")!!
    val context = project?.let { SimpleDataContext.getSimpleContext(CommonDataKeys.PROJECT, it) } ?: SimpleDataContext.builder().build()
    val event = AnActionEvent(context, Presentation(), "test")
    action.update(event)
    return event.presentation.isEnabledAndVisible
  }

  @Test
  fun `the composites of both sides are collected, a composite the backend holds alone among them, and closed ones leave`() {
    val client = editorsClient()
    // Tabs the frontend asks for are created without waiting for the backend's model: the path that tells the collector.
    client.onEdt { Registry.get("rdclient.frontend.async.editor.composite.load").setValue("true") }
    client.openEditor("a.txt", "a")
    val b = client.openEditor("b.txt", "b")
    val project = client.project()
    val session = client.onEdt { project.frontendProjectSessionOrNull!! }
    val collector = FrontendOpenedCompositesCollector.getInstance(session)
    // An extra composite with the first key's file id and index 99, whose model has no editors, is
    // written on the EDT straight into the backend's map.
    val hanging = client.onEdt {
      val composites = session.protocolModel.fileEditorsModel.composites
      RdFileEditorCompositeId(composites.keys.first().fileId, 99).also { composites[it] = FileEditorCompositeModel(emptyList()) }
    }
    // getCollectedComposites suspends, so runBlocking is used; it gives a pair of the backend list
    // and the frontend list.
    val (backend, frontend) = runBlocking { collector.getCollectedComposites() }
    // Three on the backend: the two opened tabs plus the added one.
    assertEquals(3, backend.size)
    // The frontend holds every backend composite except the added one.
    assertEquals(backend.map { it.compositeId }.toSet() - hanging, frontend.map { it.compositeId }.toSet())
    assertTrue(frontend.all { it.name.startsWith("EditorComposite(file=") && it.creationStackTrace.isNotEmpty() })

    client.onEdt { FileEditorManager.getInstance(project).closeFile(b.virtualFile!!) }
    val (_, left) = runBlocking { collector.getCollectedComposites() }
    // Closing b.txt leaves only a.txt's composite on the frontend.
    assertEquals(listOf("EditorComposite(file=a.txt)"), left.map { it.name })

    assertTrue(client.onEdt { enabled(project) })
    assertFalse(client.onEdt { enabled(null) })
    client.stop()
  }
}
