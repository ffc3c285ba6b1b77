/*
 * Checks the MarkActionType toggle. Three actions are set up: a plain frontend action, a
 * backend-only action, and an editor action that the backend also publishes with FrontendFirst.
 * The test runs the toggle through the console and reads the texts the main menu would show. The
 * first run adds a suffix naming where each action runs, and the second run removes it. The
 * presentation decorator is cleared after each test, so the marking does not carry into other
 * tests.
 */
package com.jetbrains.rdclient.actions.internal

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.impl.ActionPresentationDecorator
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Job A25: with the marking on, each action's text tells where it runs. */
class MarkActionTypeActionTest {
  /**
   * Setting the decorator to null turns the marking off even if a test fails before toggling it
   * back.
   */
  @AfterEach
  fun unmark() = ActionPresentationDecorator.setInstance(null)

  @Test
  fun `marked actions show whether they run on the frontend, the backend or both`() {
    val client = TestClient()
    client.project()
    // The console's output goes to a discarded byte stream. Only its runAction is used.
    val console = Console(client.client, PrintStream(ByteArrayOutputStream()))
    val registrar = ActionManagerEx.getInstanceEx().asActionRuntimeRegistrar()
    registrar.registerAction("Test.Local", object : AnAction("Local") {
      override fun actionPerformed(e: AnActionEvent) {}
    })
    // This is an editor action with an empty handler. Its text is set so the expected menu text is
    // "Typing".
    registrar.registerAction("Test.Typing", object : EditorAction(object : EditorActionHandler() {}) {}.apply { templatePresentation.text = "Typing" })
    client.onEdt {
      client.backend.actions.publish(ActionBaseModel("Test.Remote", PresentationModel("Remote")))
      // Publishing an id that already has a frontend action, with FrontendFirst, is what should
      // make it show as running on both sides.
      client.backend.actions.publish("Test.Typing", ActionCallStrategyKind.FrontendFirst)
    }
    val manager = ActionManager.getInstance()
    waitFor { manager.getAction("Test.Remote") as? com.jetbrains.rdclient.actions.base.BackendDelegatingAction }
    val ids = listOf("Test.Local", "Test.Remote", "Test.Typing")
    // A new PresentationFactory is made on each call, so no presentation from an earlier expansion
    // is reused. Expanding the group for the main menu runs each action's update, and that is
    // where the marking is applied.
    fun texts(): List<String?> = client.onEdt {
      val presentations = PresentationFactory()
      val group = DefaultActionGroup(*ids.map { manager.getAction(it)!! }.toTypedArray())
      Utils.expandActionGroup(group, presentations, DataManager.getInstance().dataContext, ActionPlaces.MAIN_MENU, ActionUiKind.MAIN_MENU)
      ids.map { presentations.getPresentation(manager.getAction(it)!!).text }
    }
    // The test waits until the editor action's handler has become a
    // FrontendAsyncEditorActionHandler. Before that, "Typing" would not yet count as running on
    // both sides.
    waitFor { (manager.getAction("Test.Typing") as EditorAction).handler.takeIf { it is com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler } }

    // The first run turns marking on: F for the local action, B for the backend one, F+B for the
    // shared one.
    client.onEdt { console.runAction("MarkActionType") }
    assertEquals(listOf("Local [F]", "Remote [B]", "Typing [F+B]"), texts())
    // The second run turns it off again, so the plain texts come back.
    client.onEdt { console.runAction("MarkActionType") }
    assertEquals(listOf("Local", "Remote", "Typing"), texts())
    client.stop()
  }
}
