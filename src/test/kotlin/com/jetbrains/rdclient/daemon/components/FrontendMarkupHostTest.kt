/*
 * Tests how highlighters the backend sends for a document show in the document's markup model. The
 * first test uses console commands to add two highlighters, types text in front of them and
 * removes one. The other two tests fire add and remove events directly on the backend's markup
 * model. One checks that a highlighter that fails does not shift the ids of the rest of its batch.
 * The other checks how bulk highlighters are kept and reused while the backend's local analysis
 * runs. Each test reads the document's highlighters, sorted by start offset, after each step.
 */
package com.jetbrains.rdclient.daemon.components

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.BackendHighlightingProgressStateEnum
import com.jetbrains.rd.ide.model.DefaultHighlighterModel
import com.jetbrains.rd.ide.model.FoldingHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterElement
import com.jetbrains.rd.ide.model.HighlighterElements
import com.jetbrains.rd.ide.model.HighlighterIds
import com.jetbrains.rdclient.daemon.documentHighlighters
import com.jetbrains.rdclient.daemon.markupConsole
import com.jetbrains.rdclient.daemon.range
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** H1: the backend's highlighters of a document show in its markup, follow the text and go when the backend removes them. */
class FrontendMarkupHostTest {
  @Test
  fun `highlighters sent by the backend show at their ranges, move with typing and go when removed`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello world")
    // Adds a highlighter over "hello" (0..5) with the KEYWORD attributes key.
    client.markupConsole("backend highlight a.txt 0 5 KEYWORD")
    // Adds one over "world" (6..11); the extra ERROR word does not change the attributes key shown
    // below.
    client.markupConsole("backend highlight a.txt 6 11 STRING ERROR")
    assertEquals(listOf("0..5 KEYWORD", "6..11 STRING"), client.documentHighlighters(editor).map { "${it.range()} ${it.textAttributesKey}" })

    client.console("caret 0")
    // Two characters typed at offset 0 move both ranges right by 2: 0..5 becomes 2..7 and 6..11
    // becomes 8..13.
    client.console("type ab")
    assertEquals(listOf("2..7", "8..13"), client.documentHighlighters(editor).map { it.range() })

    // Id 1 is the first highlighter sent; only the STRING one is left, still at its shifted range.
    client.markupConsole("backend remove a.txt 1")
    assertEquals(listOf("8..13 STRING"), client.documentHighlighters(editor).map { "${it.range()} ${it.textAttributesKey}" })
    client.stop()
  }

  @Test
  fun `a highlighter that cannot be added leaves the others of its batch under their own ids`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello world")
    // The model of the document's markup, to which add and remove events are fired directly.
    val markup = client.onEdt { client.backend.markup.markupsOf("a.txt", ofEditors = false).single().model }
    // The version of the backend's copy of the document goes into each model built below.
    val version = client.onEdt { client.backend.documents.copyOf(client.backend.markup.markupsOf("a.txt", false).single().documentId)!!.version }
    // KEYWORD attributes with all three flags false, so these are not bulk highlighters.
    val properties = HighlighterProperties("KEYWORD", null, false, false, false)
    // A document's markup has no handler of foldings: that one fails, the plain one after it is added.
    val folding = FoldingHighlighterModel("...", false, null, false, 1, true, version, false, false, false, null, null, 100, properties, 0, 5)
    // Id 101 over 6..11, right after the folding with id 100 in the same batch.
    val plain = DefaultHighlighterModel(null, 1, true, version, false, false, false, null, null, 101, properties, 6, 11)
    // One batch with both elements, folding first.
    client.onEdt { markup.highlightersAdded.fire(HighlighterElements(listOf(HighlighterElement(folding, emptyList()), HighlighterElement(plain, emptyList())))) }
    // Only the plain highlighter shows; the folding over 0..5 did not get added.
    assertEquals(listOf("6..11"), client.documentHighlighters(editor).map { it.range() })

    // Removing by 101 clears the plain highlighter, so it was kept under its own id and not under
    // its position in the batch.
    client.onEdt { markup.highlightersRemoved.fire(HighlighterIds(listOf(101))) }
    assertEquals(emptyList<String>(), client.documentHighlighters(editor).map { it.range() })
    // The client is stopped expecting exactly one logged error: the failed folding.
    client.stop(expectedErrors = 1)
  }

  @Test
  fun `while the backend's local analysis runs, bulk highlighters it removes stay, and one it sends again is reused`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello world")
    val backendMarkup = client.onEdt { client.backend.markup.markupsOf("a.txt", ofEditors = false).single() }
    val version = client.onEdt { client.backend.documents.copyOf(backendMarkup.documentId)!!.version }
    // The second flag is set, which makes these bulk highlighters, as the comment below says.
    val bulk = HighlighterProperties("KEYWORD", null, false, true, false)
    // Each model covers 0..5 and differs only in its id.
    fun model(id: Long) = DefaultHighlighterModel(null, 1, true, version, false, false, false, null, null, id, bulk, 0, 5)
    client.onEdt { backendMarkup.model.highlightersAdded.fire(HighlighterElements(listOf(HighlighterElement(model(1), emptyList())))) }
    // Bulk highlighters come in with the next merged update.
    val shown = waitFor { documentHighlighters(editor).singleOrNull() }

    client.onEdt {
      // While the state is LOCAL_STAGES, a removal of a bulk highlighter is expected to leave it
      // shown.
      backendMarkup.model.daemon.highlightingProgressState.set(BackendHighlightingProgressStateEnum.LOCAL_STAGES)
      backendMarkup.model.highlightersRemoved.fire(HighlighterIds(listOf(1)))
    }
    // assertSame: the very same RangeHighlighter object is still there.
    assertSame(shown, client.documentHighlighters(editor).single())

    client.onEdt {
      // Id 2 has the same range and properties as the one held back, and it arrives before the
      // state goes back to IDLE.
      backendMarkup.model.highlightersAdded.fire(HighlighterElements(listOf(HighlighterElement(model(2), emptyList()))))
      backendMarkup.model.daemon.highlightingProgressState.set(BackendHighlightingProgressStateEnum.IDLE)
    }
    // Still the same object, so the held-back highlighter was reused for id 2 instead of a new one
    // being made.
    assertSame(shown, client.documentHighlighters(editor).single())

    client.onEdt { backendMarkup.model.daemon.highlightingProgressState.set(BackendHighlightingProgressStateEnum.LOCAL_STAGES) }
    // This time nothing is sent again before IDLE.
    client.onEdt { backendMarkup.model.highlightersRemoved.fire(HighlighterIds(listOf(2))) }
    client.onEdt { backendMarkup.model.daemon.highlightingProgressState.set(BackendHighlightingProgressStateEnum.IDLE) }
    // Once the state is back to IDLE, the removal held back during the local stages takes effect
    // and the markup is empty.
    assertEquals(emptyList<String>(), client.documentHighlighters(editor).map { it.range() })
    client.stop()
  }
}
