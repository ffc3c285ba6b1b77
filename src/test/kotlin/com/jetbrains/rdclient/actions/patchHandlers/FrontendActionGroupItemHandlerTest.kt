/*
 * Checks backend requests that name a place in a frontend editor. Each test opens an editor bound
 * to the backend and uses its text control id as that place. From there the backend either shows
 * an action group as a popup menu or runs a frontend action. One client serves each test and is
 * stopped after it.
 */
package com.jetbrains.rdclient.actions.patchHandlers

import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.actions.openBoundEditor
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import javax.swing.JMenuItem

/** Job A10: steps of a backend patch show an action group as a popup, or run a frontend action. */
class FrontendActionGroupItemHandlerTest {
  private val test = editorsClient()

  @AfterEach
  fun stop() = test.stop()

  /**
   * This wraps the editor's text control id, read on the EDT. The !! fails at once if the editor
   * has no id.
   */
  private fun at(editor: Editor) = EditorComponentId(test.onEdt { editor.textControlId!! })

  @Test
  fun `the backend's group shows as a popup menu at the editor, its items as the backend presents them there`() {
    val editor = test.openBoundEditor("a.txt", "text")
    val place = at(editor)
    test.onEdt {
      test.backend.actions.publish("Backend.One", ActionCallStrategyKind.Backend)
      test.backend.actions.publish("Backend.Two", ActionCallStrategyKind.Backend)
      // The group lists the two actions just published and is shown in the editor's place
      // "EditorPopup".
      test.backend.actions.showActionGroup("Backend.Menu", listOf("Backend.One", "Backend.Two"), place, "EditorPopup")
    }

    // waitFor polls until some popup menu has been shown. The last one shown is taken as the
    // backend's menu.
    val menu = waitFor { ActionPopupMenu.shownMenus.lastOrNull() }
    assertEquals("EditorPopup", menu.place)
    // Only menu-item components are kept, since a menu may also hold separators. Each item's text
    // and enabled state is read on the EDT.
    val items = test.onEdt { menu.component.components.filterIsInstance<JMenuItem>().map { it.text to it.isEnabled } }
    // The items appear in the group's order, and both are enabled as the backend presents them.
    assertEquals(listOf("Backend.One" to true, "Backend.Two" to true), items)
  }

  @Test
  fun `the backend has a frontend action run at the editor, in the editor's context`() {
    val editor = test.openBoundEditor("b.txt", "text")
    // This collects the editor found in the data context of each run of the action.
    val contexts = mutableListOf<Editor?>()
    ActionManagerEx.getInstanceEx().asActionRuntimeRegistrar().registerAction("Frontend.Local", object : AnAction("Local") {
      override fun actionPerformed(e: AnActionEvent) {
        contexts.add(e.getData(CommonDataKeys.EDITOR))
      }
    })

    val place = at(editor)
    test.onEdt { test.backend.actions.runFrontendAction("Frontend.Local", place, "EditorPopup") }

    // singleOrNull stays null until exactly one run is recorded. The editor from that run must be
    // the very editor at the place.
    assertSame(editor, waitFor { contexts.singleOrNull() })
  }
}
