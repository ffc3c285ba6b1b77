/*
 * Checks an editor action that the backend publishes with the FrontendFirst strategy. declare
 * publishes the action and waits until its handler is the frontend's async one. press runs the
 * action as a keyboard shortcut in the editor's data context. The test then compares the frontend
 * text, the backend text and the single action call that the backend engine received.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rdclient.requests.waitForRequests
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.backendText
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class FrontendAsyncEditorActionHandlerTest {
  private fun TestClient.declare(actionId: String, strategy: ActionCallStrategyKind) {
    onEdt { backend.actions.publish(actionId, strategy) }
    // The action must be an EditorAction whose handler has been replaced, so the wait ends only
    // after the frontend has picked up the publication.
    waitFor { (ActionManager.getInstance().getAction(actionId) as? EditorAction)?.handler as? FrontendAsyncEditorActionHandler }
  }

  private fun press(editor: Editor, actionId: String) {
    val action = ActionManager.getInstance().getAction(actionId)!!
    val context = DataManager.getInstance().getDataContext(editor.contentComponent)
    ActionUtil.performAction(action, AnActionEvent.createFromAnAction(action, null, ActionPlaces.KEYBOARD_SHORTCUT, context))
  }

  @Test
  fun `an editor action the backend runs frontend-first is done at once and confirmed by the backend`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "ab")
    client.declare("EditorEnter", ActionCallStrategyKind.FrontendFirst)
    client.onEdt {
      editor.caretModel.moveToOffset(1)
      press(editor, "EditorEnter")
      // The text is checked inside the same UI-thread call, before any backend answer, so Enter
      // must be applied on the frontend at once.
      assertEquals("a\nb", editor.document.text)
    }
    client.waitForRequests()

    assertEquals("a\nb", client.backendText(editor))
    val call = client.onEdt { client.backend.engine.received.filterIsInstance<RdCallEditorActionRequest>() }.single()
    assertEquals("EditorEnter", call.actionId)
    assertNotNull(call.patch)
    // After 'a' and the newline the caret sits at offset 2, just before b.
    assertEquals(2, client.onEdt { editor.caretModel.offset })
    client.stop()
  }
}
