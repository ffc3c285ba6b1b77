/*
 * Checks how backend actions and groups appear in menus expanded on the frontend. The helper
 * expands a group as the main menu would and returns each item's id with its enabled state. A
 * backend action comes out disabled with only the project in context and enabled in the editor's
 * context. A frontend group whose id the backend also publishes lists the backend group's child
 * before its own.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.actionSystem.impl.Utils
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.actions.openBoundEditor
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job A2: actions and groups in menus are updated and expanded with the backend's answer. */
class FrontendActionUpdateInterceptorTest {
  private val test = editorsClient()

  @AfterEach
  fun stop() = test.stop()

  /** The ids and states of the group's items as a main menu shows them in the context. */
  private fun menu(group: DefaultActionGroup, context: DataContext): List<Pair<String?, Boolean>> = test.onEdt {
    val presentations = PresentationFactory()
    // The update happens during expansion, so the enabled flags read afterwards are the ones the
    // expansion produced.
    Utils.expandActionGroup(group, presentations, context, ActionPlaces.MAIN_MENU, ActionUiKind.MAIN_MENU)
      .map { ActionManager.getInstance().getId(it) to presentations.getPresentation(it).isEnabled }
  }

  @Test
  fun `a backend action in a menu is shown as the backend presents it in the menu's context`() {
    val editor = test.openBoundEditor("a.txt", "text")
    test.onEdt { test.backend.actions.publish("Backend.Edit", ActionCallStrategyKind.Backend) }
    val action = waitFor { ActionManager.getInstance().getAction("Backend.Edit") }
    // This context holds the project and no editor, and the backend action must come out disabled
    // in it.
    val inProject = SimpleDataContext.getSimpleContext(CommonDataKeys.PROJECT, test.project())
    val inEditor = test.onEdt { DataManager.getInstance().getDataContext(editor.contentComponent) }

    assertEquals(listOf("Backend.Edit" to false), menu(DefaultActionGroup(action), inProject))
    assertEquals(listOf("Backend.Edit" to true), menu(DefaultActionGroup(action), inEditor))
  }

  @Test
  fun `a frontend group shows the children the backend's group of its id has, merged with its own`() {
    val editor = test.openBoundEditor("b.txt", "text")
    val local = object : AnAction("Local") {
      override fun actionPerformed(e: AnActionEvent) {}
    }
    val group = DefaultActionGroup(local)
    // Registering the local action and the group gives both an id, so getId in the menu helper
    // returns Shared.Local rather than null.
    ActionManagerEx.getInstanceEx().asActionRuntimeRegistrar().apply {
      registerAction("Shared.Local", local)
      registerAction("Shared.Group", group)
    }
    test.onEdt {
      test.backend.actions.publish("Backend.One", ActionCallStrategyKind.Backend)
      test.backend.actions.publishGroup("Shared.Group", listOf("Backend.One"))
    }
    // The test waits until the backend's child action is known on the frontend before expanding
    // the group.
    waitFor { ActionManager.getInstance().getAction("Backend.One") }

    val inEditor = test.onEdt { DataManager.getInstance().getDataContext(editor.contentComponent) }
    // The expected order is the backend's child first, then the group's own action, both enabled.
    assertEquals(listOf("Backend.One" to true, "Shared.Local" to true), menu(DefaultActionGroup(group), inEditor))
  }
}
