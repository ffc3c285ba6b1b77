/*
 * Tests how a question from the backend is shown in an opened editor. The backend asks its
 * question over a range of the editor, and the tests read the question hint from HintManagerImpl
 * and the range highlighters from the editor. One test accepts the question and checks the
 * backend's record and that the hint and highlighter are gone. The other shows and hides a
 * completion lookup and checks that the hint goes away and comes back.
 */
package com.jetbrains.rdclient.intentions

import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JLabel

/** Job A14: the backend's auto-import question shows as a hint over its range; accepting it runs the backend's action. */
class FrontendActionPopupHostTest {
  /**
   * A getter, so each use reads the instance afresh.
   */
  private val hints get() = HintManagerImpl.getInstanceImpl()

  /**
   * Range 4 to 13 of "val ArrayList = 1" covers "ArrayList": "val " fills offsets 0 to 3 and the
   * nine letters fill 4 to 12.
   */
  private fun ask(client: TestClient, editor: Editor) =
    client.onEdt { client.backend.services.askQuestion(editor.textControlId!!, 4, 13, "Import java.util.ArrayList?") }

  @Test
  fun `the question shows as a hint over its range, and accepting it tells the backend, which withdraws it`() {
    val client = editorsClient()
    val editor = client.openEditor("a.kt", "val ArrayList = 1")
    ask(client, editor)

    val hint = waitFor { hints.questionHint }
    // The label's text is passed as the failure message.
    assertTrue((hint.component as JLabel).text.startsWith("Import java.util.ArrayList?"), (hint.component as JLabel).text)
    // One highlighter marks exactly the question's range.
    assertEquals(listOf(4 to 13), client.onEdt { editor.markupModel.allHighlighters.map { it.startOffset to it.endOffset } })

    assertTrue(client.onEdt { hints.performCurrentQuestionAction() })
    val accepted = waitFor { client.backend.services.acceptedQuestions.singleOrNull() }
    assertTrue(accepted.filePath!!.endsWith("a.kt"), accepted.filePath)
    // The hint object taken before accepting is checked, not a fresh lookup.
    assertFalse(hint.isVisible)
    assertNull(hints.questionHint)
    assertEquals(emptyList<Any>(), client.onEdt { editor.markupModel.allHighlighters.toList() })
    client.stop()
  }

  @Test
  fun `a completion list hides the question, which shows again once the list closes`() {
    val client = editorsClient()
    val editor = client.openEditor("a.kt", "val ArrayList = 1")
    ask(client, editor)
    val first = waitFor { hints.questionHint }
    val lookups = LookupManagerImpl.getInstance(client.project())

    // An empty lookup with an empty prefix is enough to hide the question.
    client.onEdt { lookups.showLookup(LookupImpl(editor, emptyList(), "")) }
    assertFalse(first.isVisible)
    assertNull(hints.questionHint)

    client.onEdt { lookups.hideActiveLookup() }
    // A new hint may be a different object, so it is awaited again rather than reused.
    val again = waitFor { hints.questionHint }
    assertTrue(again.isVisible)
    client.stop()
  }
}
