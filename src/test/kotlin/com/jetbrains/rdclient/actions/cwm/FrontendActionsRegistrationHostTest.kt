/*
 * Checks that actions the backend publishes end up in the frontend's action manager and keymaps.
 * Each test opens a project on its TestClient, fires backend events on the EDT, and then uses
 * waitFor to poll the action manager or keymap, because the registration lands after the fire
 * returns. The cases are: a published action with a shortcut; a backend action taking over a
 * frontend action's id; which shortcuts survive; and the child merge of
 * FrontendActionsRegistrationHost, called directly. The client is stopped after every test.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.keymap.KeymapManager
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.ActionReferenceModel
import com.jetbrains.rd.ide.model.EditorActionModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import com.jetbrains.rd.ide.model.KeyStrokeModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ide.model.KeymapShortcutsModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.base.BackendDelegatingEditorAction
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

/** Job A1: the backend's action catalogue is mirrored into the action manager and the keymaps. */
class FrontendActionsRegistrationHostTest {
  /**
   * JUnit Jupiter makes a new instance for each test by default, so each test gets a client of its
   * own.
   */
  private val test = TestClient()

  @AfterEach
  fun stop() = test.stop()

  /**
   * The last flag is always false here. Key-code strokes pass CHAR_UNDEFINED, and the character
   * stroke below passes VK_UNDEFINED.
   */
  private fun stroke(keyCode: Int, keyChar: Char, modifiers: Int) = KeyStrokeModel(keyCode, keyChar, modifiers, false)

  @Test
  fun `a backend action and its shortcut reach the action manager and the keymap`() {
    test.project()
    val ctrlAltH = KeyboardShortcutModel(stroke(KeyEvent.VK_H, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK), null)
    // The shortcut is listed under the default keymap's name, so the test expects it to land only
    // in that keymap.
    test.onEdt { test.backend.actions.publish("Backend.Hello", ActionCallStrategyKind.Backend, mapOf(KeymapManager.DEFAULT_IDE_KEYMAP to listOf(ctrlAltH))) }

    val action = waitFor { ActionManager.getInstance().getAction("Backend.Hello") }
    // An action published with the Backend strategy is expected to arrive as a
    // BackendDelegatingEditorAction. The action's own text is the failure message.
    assertTrue(action is BackendDelegatingEditorAction, action.toString())
    // No presentation was given to publish, so the expected text is the id itself.
    assertEquals("Backend.Hello", action.templatePresentation.text)
    val keymap = KeymapManager.getInstance().getKeymap(KeymapManager.DEFAULT_IDE_KEYMAP)!!
    // Ctrl+Alt+H from the model is expected back as a Swing key stroke with no second stroke. The
    // keymap is polled on its own, because its shortcuts may appear after the action does.
    assertEquals(listOf(KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK), null)),
                 waitFor { keymap.getShortcuts("Backend.Hello").toList().takeIf { it.isNotEmpty() } })
  }

  @Test
  fun `a backend action overrides the frontend action of its id and keeps it to delegate to`() {
    test.project()
    val frontendAction = object : AnAction("Thing") {
      override fun actionPerformed(e: AnActionEvent) {}
    }
    // This action must be registered before the backend fires, so that the id already has a
    // frontend action to take over.
    ActionManagerEx.getInstanceEx().asActionRuntimeRegistrar().registerAction("Frontend.Thing", frontendAction)

    test.onEdt { test.backend.protocol.asyncActionsModel.registerActions.fire(listOf(ActionBaseModel("Frontend.Thing", PresentationModel("Thing")))) }

    // The as? cast yields null until the backend's action has replaced the frontend one, so
    // waitFor keeps polling until then.
    val overriding = waitFor { ActionManager.getInstance().getAction("Frontend.Thing") as? BackendDelegatingAction }
    // This checks identity: the delegate must be the very object registered above, not a copy.
    assertSame(frontendAction, overriding.frontendAction)
  }

  @Test
  fun `shortcuts of upper-case letters are not registered, and a keymap's own shortcuts for the action stay`() {
    test.project()
    val keymap = KeymapManager.getInstance().getKeymap(KeymapManager.DEFAULT_IDE_KEYMAP)!!
    val own = KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), null)
    // F5 is put into the keymap before the backend registers Backend.Kept, so the test can check
    // that a shortcut the keymap already holds survives.
    keymap.addShortcut("Backend.Kept", own)
    // This is a stroke given only by the character 'Q', with no key code: the upper-case letter
    // case named in the test.
    val letter = KeyboardShortcutModel(stroke(KeyEvent.VK_UNDEFINED, 'Q', 0), null)
    val f6 = KeyboardShortcutModel(stroke(KeyEvent.VK_F6, KeyEvent.CHAR_UNDEFINED, 0), null)

    fun model(id: String, vararg shortcuts: KeyboardShortcutModel) =
      EditorActionModel(id, PresentationModel(id), ActionCallStrategyKind.Backend, listOf(KeymapShortcutsModel(KeymapManager.DEFAULT_IDE_KEYMAP, shortcuts.toList())))
    // One batch: the frontend registers its actions in order (separate batches may run in parallel).
    test.onEdt { test.backend.protocol.asyncActionsModel.registerActions.fire(listOf(model("Backend.Letter", letter, f6), model("Backend.Kept", f6))) }

    // Backend.Kept is last in the batch, so once it appears Backend.Letter has been handled too.
    waitFor { ActionManager.getInstance().getAction("Backend.Kept") }
    // Of the two strokes sent for Backend.Letter, 'Q' and F6, only F6 is expected.
    assertEquals(listOf(KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), null)), keymap.getShortcuts("Backend.Letter").toList())
    // Backend.Kept keeps only its own F5. The backend's F6 is not added to it.
    assertEquals(listOf(own), keymap.getShortcuts("Backend.Kept").toList())
  }

  @Test
  fun `merged group children keep the frontend's order, add the backend's new ones and show shared ones once`() {
    test.project()
    // Three plain actions are registered under their ids and kept by id, so the merged result can
    // be mapped back to ids.
    val actions = listOf("M.A", "M.B", "M.C").associateWith { id ->
      object : AnAction(id) {
        override fun actionPerformed(e: AnActionEvent) {}
      }.also { ActionManagerEx.getInstanceEx().asActionRuntimeRegistrar().registerAction(id, it) }
    }
    val host = FrontendActionsRegistrationHost.getInstance()
    val backendChildren = GroupIdAndChildrenModel("M", listOf(ActionReferenceModel("M.A"), ActionReferenceModel("M.C")))

    // The frontend's children are [M.A, M.B] and the backend's are [M.A, M.C]. The result [M.A,
    // M.B, M.C] keeps the frontend's order, shows the shared M.A once and appends the new M.C. The
    // lambda maps each action back to its id.
    val merged = test.onEdt {
      host.mergeChildren(DefaultActionGroup(), listOf(actions.getValue("M.A"), actions.getValue("M.B")), null, backendChildren, null,
                         { ActionManager.getInstance().getId(it)!! }, null)
    }

    assertEquals(listOf("M.A", "M.B", "M.C"), merged.map { ActionManager.getInstance().getId(it) })
  }
}
