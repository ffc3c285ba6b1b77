/*
 * Checks how RenameHandlerRegistry picks handlers from the call strategy for the rename action.
 * With the backend strategy published, the registry returns BackendRenameHandler, and invoking it
 * sends the action to the backend with the file name and caret offset. A strategy saved in the
 * data context overrides the published one: FrontendOnly yields no handler, while FrontendFirst
 * still lists the backend's handler. Each test instance builds its own editors client, which is
 * stopped after each test.
 */
package com.jetbrains.rdclient.refactorings

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.refactoring.rename.RenameHandlerRegistry
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.impl.BackendRenameHandler
import com.jetbrains.rdclient.actions.openBoundEditor
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import standin.BackendActions.ReceivedAction

/** Job A18: Rename goes to the backend's rename, or stays on the frontend, by the call strategy for "Rename". */
class FrontendRenameHandlerRegistryTest {
  private val test = editorsClient()

  @AfterEach
  fun stop() = test.stop()

  /**
   * Builds a child of the editor's own data context. A given strategy is saved under
   * predefinedStrategyKey so the registry reads it; null adds nothing.
   */
  private fun context(editor: Editor, strategy: ActionCallStrategy? = null): DataContext {
    val context = SimpleDataContext.builder().setParent(DataManager.getInstance().getDataContext(editor.contentComponent)).build()
    strategy?.let { DataManager.getInstance().saveInDataContext(context, BackendDelegatingAction.predefinedStrategyKey, it) }
    return context
  }

  @Test
  fun `rename in an editor runs the backend's rename at the caret`() {
    val editor = test.openBoundEditor("a.txt", "val name = 1")
    test.onEdt { test.backend.actions.publish("RenameElement", ActionCallStrategyKind.Backend) }
    // Offset 5 falls inside "name" (offsets 4 to 8 of "val name = 1"), and the same 5 must come
    // back in the received action.
    test.onEdt { editor.caretModel.moveToOffset(5) }

    val handler = test.onEdt { RenameHandlerRegistry.getInstance().getRenameHandler(context(editor)) }
    assertEquals(BackendRenameHandler::class.java, handler!!.javaClass)
    val project = test.project()
    test.onEdt { handler.invoke(project, editor, null, context(editor)) }

    assertEquals(ReceivedAction("RenameElement", "unknown", "a.txt", 5), waitFor { test.backend.actions.received.singleOrNull() })
  }

  @Test
  fun `a frontend-only strategy offers only the frontend's handlers, frontend first falls back to the backend`() {
    val editor = test.openBoundEditor("b.txt", "text")
    val registry = RenameHandlerRegistry.getInstance()

    assertNull(test.onEdt { registry.getRenameHandler(context(editor, ActionCallStrategy.FrontendOnly)) })
    assertEquals(listOf(BackendRenameHandler::class.java),
                 test.onEdt { registry.getRenameHandlers(context(editor, ActionCallStrategy.FrontendFirst)).map { it!!.javaClass } })
  }
}
