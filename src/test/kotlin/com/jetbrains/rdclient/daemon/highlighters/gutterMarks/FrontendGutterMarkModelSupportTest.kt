/*
 * Checks how the frontend handles gutter marks sent by the backend. A mark sent through the markup
 * console becomes a highlighter with a gutter icon renderer in the opened editor. Its tooltip
 * comes from the backend and is read again once the markup is invalidated, and hovers over the
 * gutter go back to the backend as messages. A second test fixes the order that
 * GutterMarkWeight.compareByBackend gives to weight lists.
 */
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.event.EditorGutterHoverEvent
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rdclient.daemon.documentHighlighters
import com.jetbrains.rdclient.daemon.markupConsole
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** H7: a gutter mark of the backend shows beside its line with the backend's tooltip, and tells the backend of hovers. */
class FrontendGutterMarkModelSupportTest {
  @Test
  fun `a gutter mark sent by the backend shows its tooltip, also when first read before the markup is ready, and reports hovers`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "first\nsecond")
    // A tooltip read before the markup is ready is asked for again once the markup is invalidated.
    val markups = waitFor { client.backend.markup.markupsOf("a.txt", false).map { it.model }.ifEmpty { null } }
    client.onEdt { markups.forEach { it.isReady.set(false) } }
    client.markupConsole("backend gutter a.txt 8 Run test")
    val renderer = client.onEdt { documentHighlighters(editor).single { it.gutterIconRenderer != null }.gutterIconRenderer!! }
    // The renderer was read while every markup was marked not ready, so no tooltip is known yet.
    assertNull(renderer.tooltipText)
    client.onEdt { markups.forEach { it.isReady.set(true); it.daemon.state.set(BackendDaemonStateEnum.INVALIDATED) } }
    // Polling is needed because the tooltip arrives only after the invalidation is handled, not
    // within this call.
    assertEquals("Run test", waitFor { renderer.tooltipText })

    // Hovering with true and then false must give a Start message and then an End message, in that
    // order, each carrying the 1 passed in the event.
    client.onEdt { (editor as EditorEx).gutterComponentEx.hover(EditorGutterHoverEvent(renderer, 1), true) }
    client.onEdt { (editor as EditorEx).gutterComponentEx.hover(EditorGutterHoverEvent(renderer, 1), false) }
    assertEquals(listOf("gutter hover Start 1", "gutter hover End 1"), client.backend.markup.received)
    client.stop()
  }

  @Test
  fun `gutter marks order by the backend's weights, last entries first`() {
    // The last entries tie at 5, so the earlier entries decide: 1 against 2 gives -1. In the next
    // line the last entries, 6 against 5, decide on their own.
    assertEquals(-1, GutterMarkWeight.compareByBackend(GutterMarkWeight(0, listOf(1, 5)), GutterMarkWeight(0, listOf(2, 5))))
    assertEquals(1, GutterMarkWeight.compareByBackend(GutterMarkWeight(0, listOf(9, 6)), GutterMarkWeight(0, listOf(1, 5))))
    // The last entries tie at 5, and the longer list (1, 5) compares lower than (5), giving -1.
    assertEquals(-1, GutterMarkWeight.compareByBackend(GutterMarkWeight(0, listOf(1, 5)), GutterMarkWeight(0, listOf(5))))
    // The first constructor arguments differ but the result is 0, so only the lists take part in
    // the comparison.
    assertEquals(0, GutterMarkWeight.compareByBackend(GutterMarkWeight(0, listOf(3)), GutterMarkWeight(1, listOf(3))))
  }
}
