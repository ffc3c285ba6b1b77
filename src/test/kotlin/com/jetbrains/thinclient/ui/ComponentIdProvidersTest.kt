/*
 * Checks that ComponentIdProviders turns a tool window or an editor, given through a data context,
 * into an id that can be resolved back to the same Swing component in the frontend session. The
 * tool window comes from a backend console command and the editor from the editorsClient helper.
 * Ids are created and resolved on the EDT. After the tool window is removed, its old id resolves
 * to null.
 */
package com.jetbrains.thinclient.ui

import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rd.ide.model.ToolWindowComponentId
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import standin.ConsoleUi

class ComponentIdProvidersTest {
  /**
   * The lookup of a component by id needs the frontend app session. single() fails the test if
   * there is none or more than one.
   */
  private fun TestClient.session(): ClientAppSession =
    client.app.service<ClientSessionsManager<ClientAppSession>>().getSessions(ClientKind.FRONTEND).single()

  @Test
  fun `a tool window and an editor are named by ids that find their components again, for the other side`() {
    val client = editorsClient()
    val project = client.project()
    ConsoleUi(client.client).command("backend toolwindow Build Build output")
    val toolWindow = waitFor { ToolWindowManager.getInstance(project).getToolWindow("Build") }
    // A data context that holds only the TOOL_WINDOW key, so the provider has just the tool window
    // to build an id from.
    val toolWindowId = client.onEdt { ComponentIdProviders.createComponentId(SimpleDataContext.getSimpleContext(PlatformDataKeys.TOOL_WINDOW, toolWindow)) }
    assertInstanceOf(ToolWindowComponentId::class.java, toolWindowId)
    // The id of a tool window resolves to the component of its selected content, and it must be
    // the very same instance.
    assertSame(client.onEdt { toolWindow.contentManager.selectedContent!!.component },
               client.onEdt { ComponentIdProviders.tryGetComponentById(toolWindowId!!, client.session()) })

    val editor = client.openEditor("a.txt", "text")
    // The same path for an editor: only the EDITOR key is set, so the result must be an editor id.
    val editorId = client.onEdt { ComponentIdProviders.createComponentId(SimpleDataContext.getSimpleContext(PlatformDataKeys.EDITOR, editor)) }
    assertInstanceOf(EditorComponentId::class.java, editorId)
    // An editor id resolves to the editor's content component, not to the editor object.
    assertSame(editor.contentComponent, client.onEdt { ComponentIdProviders.tryGetComponentById(editorId!!, client.session()) })

    client.onEdt { toolWindow.remove() }
    // The id made earlier is reused after the removal, which shows that a stale id gives null
    // rather than a stale component.
    assertNull(client.onEdt { ComponentIdProviders.tryGetComponentById(toolWindowId!!, client.session()) })
    client.stop()
  }
}
