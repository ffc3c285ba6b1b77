/*
 * Tests the backend's inline-completion suffix inlay and the Escape handling tied to it. The test
 * sends a suffix inlay at the end of "ma" and waits for it in the editor. It then marks an
 * inline-completion session as running on each editor markup of a.kt and performs the editor's
 * Escape action. After that it checks the single message the backend received.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesModel
import com.jetbrains.rd.ide.model.CompletionSuffixInlayHighlighterModel
import com.jetbrains.rd.ide.model.InlineCompletionEventsModel
import com.jetbrains.rd.ide.model.InlineCompletionTextBlock
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** H15: the backend's inline-completion suffix shows at the caret, and Escape in the editor ends the backend's session. */
class FrontendCompletionInlayModelSupportTest {
  @Test
  fun `an inline completion suffix shows at its offset and Escape ends the session`() {
    val client = editorsClient()
    // Offset 10 is just after "ma", before the newline.
    val editor = client.openEditor("a.kt", "val x = ma\n")
    // Text attributes with only the last field set.
    val attributes = TextAttributesModel(null, null, null, 2)
    client.backendAdds("a.kt", 10) { id, version, properties ->
      CompletionSuffixInlayHighlighterModel(listOf(InlineCompletionTextBlock("x(1, 2)", attributes)), true,
                                            LAYER, false, version, false, false, false, null, null, id, properties, 10, 10)
    }
    // The inlays helper is read as "offset 'text'".
    assertEquals("10 'x(1, 2)'", waitFor { inlays(editor).ifEmpty { null } })

    client.backend.markup.markupsOf("a.kt", ofEditors = true).forEach { markup ->
      markup.model.extensions.filterIsInstance<InlineCompletionEventsModel>().single().hasInlineCompletionSession.set(true)
    }
    client.onEdt {
      // A selection is present when Escape runs.
      editor.caretModel.primaryCaret.setSelection(4, 5)
      val escape = ActionManager.getInstance().getAction("EditorEscape")!!
      // The action is performed with the editor component's data context, as if from a keyboard
      // shortcut.
      ActionUtil.performAction(escape, AnActionEvent.createFromAnAction(escape, null, ActionPlaces.KEYBOARD_SHORTCUT,
                                                                        DataManager.getInstance().getDataContext(editor.contentComponent)))
    }
    // Escape is expected to reach the backend as exactly one message.
    assertEquals(listOf("inline completion escape"), client.backend.markup.received)
    client.stop()
  }
}
