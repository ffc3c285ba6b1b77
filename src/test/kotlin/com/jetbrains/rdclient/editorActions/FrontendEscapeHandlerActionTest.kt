/*
 * Checks that Escape runs through the frontend's escape handler. With a backend that does not take
 * the key, Escape clears the selection locally and does not send the action to the backend.
 */
package com.jetbrains.rdclient.editorActions

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.jetbrains.rdclient.requests.waitForRequests
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job A7: Escape goes through the frontend's escape handlers, which ask the backend whether it takes the key. */
class FrontendEscapeHandlerActionTest {
  @Test
  fun `escape, which this backend does not take, drops the selection on the frontend alone`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    val escape = ActionManager.getInstance().getAction("EditorEscape") as EditorAction
    // The handler's string serves as the failure message, naming whatever handler is installed
    // instead.
    assertTrue(escape.handler is IdeaOnlyEscapeHandlerAction, escape.handler.toString())
    client.onEdt {
      // Selection 1..4 is 'ell' in 'hello'.
      editor.caretModel.primaryCaret.setSelection(1, 4)
      val context = DataManager.getInstance().getDataContext(editor.contentComponent)
      ActionUtil.performAction(escape, AnActionEvent.createFromAnAction(escape, null, ActionPlaces.KEYBOARD_SHORTCUT, context))
      // The selection is checked within the same UI-thread call, so it must be dropped
      // synchronously.
      assertFalse(editor.caretModel.primaryCaret.hasSelection())
    }
    // Waiting for pending requests first makes the empty check cover anything that Escape might
    // have sent.
    client.waitForRequests()
    assertEquals(emptyList<Any>(), client.backend.actions.received.filter { it.actionId == "EditorEscape" })
    client.stop()
  }
}
