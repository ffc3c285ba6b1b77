/*
 * Checks how a BackendDelegatingAction runs by its ActionCallStrategy. A plain backend action
 * sends the editor's file and caret to the test backend. FrontendFirst runs an enabled frontend
 * action of the same id and leaves the backend out. BackendOnly sends the action to the backend
 * only. FrontendSpeculativeWithBackendCheck runs the frontend action and also sends it to the
 * backend. Each test opens a bound editor, has the backend publish the action, and runs it through
 * a console. The client is made per test instance and stopped after each test.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.actions.openBoundEditor
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.BackendActions.ReceivedAction
import standin.Console
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Job A3: an action runs on the frontend, on the backend or speculatively, by its call strategy. */
class BackendDelegatingActionTest {
  private val test = editorsClient()
  /**
   * The console prints into a byte buffer that nothing reads; only the strings runAction returns
   * are checked.
   */
  private val console = Console(test.client, PrintStream(ByteArrayOutputStream()))

  @AfterEach
  fun stop() = test.stop()

  /** A frontend action under the id that keeps the places it ran at. */
  private fun frontendAction(id: String): MutableList<String> {
    val runs = mutableListOf<String>()
    // The action records e.place on each run, so a main menu run adds one "MainMenu" entry.
    ActionManagerEx.getInstanceEx().asActionRuntimeRegistrar().registerAction(id, object : AnAction(id) {
      override fun actionPerformed(e: AnActionEvent) {
        runs.add(e.place)
      }
    })
    return runs
  }

  private fun publishPlain(id: String) {
    test.onEdt { test.backend.actions.publish(ActionBaseModel(id, PresentationModel(id))) }
    // Publishing reaches the frontend asynchronously, and the wait ends once the id resolves to a
    // BackendDelegatingAction.
    waitFor { ActionManager.getInstance().getAction(id) as? BackendDelegatingAction }
  }

  /** The editor's context, with the strategy given in it as a predefined one. */
  private fun context(editor: Editor, strategy: ActionCallStrategy): DataContext {
    // A new context with the editor's context as parent carries the strategy without touching the
    // content component's own context.
    val context = SimpleDataContext.builder().setParent(DataManager.getInstance().getDataContext(editor.contentComponent)).build()
    DataManager.getInstance().saveInDataContext(context, BackendDelegatingAction.predefinedStrategyKey, strategy)
    return context
  }

  @Test
  fun `a backend action run from the menu reaches the backend with the editor's document and caret`() {
    val editor = test.openBoundEditor("a.txt", "hello world")
    test.onEdt { test.backend.actions.publish("Backend.Hello", ActionCallStrategyKind.Backend) }
    waitFor { ActionManager.getInstance().getAction("Backend.Hello") }
    // Offset 6 lies just before "world" and is the caret offset the backend must receive.
    test.onEdt { editor.caretModel.moveToOffset(6) }

    // runAction runs the action from the main menu, which is why the place the backend receives is
    // MainMenu.
    assertEquals("Action Backend.Hello performed", test.onEdt { console.runAction("Backend.Hello") })

    assertEquals(ReceivedAction("Backend.Hello", "MainMenu", "a.txt", 6), waitFor { test.backend.actions.received.singleOrNull() })
  }

  @Test
  fun `frontend first runs an enabled frontend action here and leaves the backend out, backend only runs the backend one`() {
    val editor = test.openBoundEditor("b.txt", "text")
    val runs = frontendAction("Test.Both")
    publishPlain("Test.Both")

    assertEquals("Action Test.Both performed", test.onEdt { console.runAction("Test.Both", context(editor, ActionCallStrategy.FrontendFirst)) })
    assertEquals(listOf("MainMenu"), runs)
    assertEquals("Action Test.Both performed", test.onEdt { console.runAction("Test.Both", context(editor, ActionCallStrategy.BackendOnly)) })

    // Exactly one action reached the backend, from the BackendOnly run, at caret offset 0 because
    // the caret never moved.
    assertEquals(ReceivedAction("Test.Both", "MainMenu", "b.txt", 0), waitFor { test.backend.actions.received.singleOrNull() })
    // There is still one run, so the BackendOnly call did not run the frontend action.
    assertEquals(1, runs.size)
  }

  @Test
  fun `speculatively, the frontend action runs at once and the backend still gets the action to check`() {
    val editor = test.openBoundEditor("c.txt", "text")
    val runs = frontendAction("Test.Mark")
    publishPlain("Test.Mark")

    test.onEdt { console.runAction("Test.Mark", context(editor, ActionCallStrategy.FrontendSpeculativeWithBackendCheck)) }

    assertEquals(listOf("MainMenu"), runs)
    assertEquals(ReceivedAction("Test.Mark", "MainMenu", "c.txt", 0), waitFor { test.backend.actions.received.singleOrNull() })
  }
}
