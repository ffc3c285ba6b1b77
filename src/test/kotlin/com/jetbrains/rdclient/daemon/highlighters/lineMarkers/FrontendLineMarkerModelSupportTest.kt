/*
 * Checks how line-marker models from the backend become gutter renderers on the frontend. Each
 * test adds highlighters through the backend markup on the UI thread. It then reads the resulting
 * document highlighters and inspects their renderers and editor filters. The first test also
 * clicks the marker and checks the message the backend received.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers

import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.markup.ActiveGutterRenderer
import com.intellij.openapi.editor.markup.DefaultLineMarkerRenderer
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.rd.ide.model.DefaultLineMarkerRendererModel
import com.jetbrains.rd.ide.model.LineMarkerHighlighterModel
import com.jetbrains.rd.ide.model.LineMarkerPosition
import com.jetbrains.rd.ide.model.MatchedBraceLineMarkerModel
import com.jetbrains.rdclient.daemon.documentHighlighters
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent

/** H8: the backend's line markers show beside their lines and report clicks; matched braces get their marker. */
class FrontendLineMarkerModelSupportTest {
  /**
   * Shared highlighter properties with the id 'LineMarker', used by every model that both tests
   * add.
   */
  private val properties = HighlighterProperties("LineMarker", null, false, false, false)

  @Test
  fun `an active line marker is drawn by its renderer and tells the backend of clicks`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "line one\nline two")
    client.onEdt {
      // 'line one' takes offsets 0 to 7 and the newline takes 8, so 9..17 covers the whole second
      // line.
      client.backend.markup.add("a.txt", ofEditors = false, 9, 17) { id, version, text ->
        val renderer = DefaultLineMarkerRendererModel(DefaultLineMarkerRenderer::class.qualifiedName!!, IdeaTextAttributesKey("ADDED_LINES", null), 3, 1)
        LineMarkerHighlighterModel(renderer, LineMarkerPosition.LEFT, true, 1, false, version, false, false, false, text, null, id, properties, 9, 17)
      }
    }
    // single() requires exactly one highlighter, and the cast fails unless the frontend built an
    // active gutter renderer from the model.
    val marker = client.onEdt { documentHighlighters(editor).single().lineMarkerRenderer as ActiveGutterRenderer }
    assertEquals(LineMarkerRendererEx.Position.LEFT, (marker as LineMarkerRendererEx).position)
    // doAction is called directly on the UI thread, so no gutter hit-testing is involved in the
    // click.
    client.onEdt { marker.doAction(editor, MouseEvent(editor.contentComponent, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)) }
    assertEquals(listOf("line marker BUTTON1 1"), client.backend.markup.received)
    client.stop()
  }

  @Test
  fun `a line marker of an unknown renderer falls back to the default one, and a matched brace's shows outside diffs only`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "f() { }")
    client.onEdt {
      // In 'f() { }' the range 4..7 is '{ }', and the brace marker below covers only '{' (4..5).
      client.backend.markup.add("a.txt", ofEditors = false, 4, 7) { id, version, text ->
        val renderer = DefaultLineMarkerRendererModel("no.such.Renderer", IdeaTextAttributesKey("ADDED_LINES", null), 3, 1)
        LineMarkerHighlighterModel(renderer, LineMarkerPosition.RIGHT, false, 1, false, version, false, false, false, text, null, id, properties, 4, 7)
      }
      client.backend.markup.add("a.txt", ofEditors = false, 4, 5) { id, version, text ->
        MatchedBraceLineMarkerModel(1, false, version, false, false, false, text, null, id, properties, 4, 5)
      }
    }
    // Sorting by end offset puts the brace (ends at 5) before the fallback marker (ends at 7), and
    // the destructuring relies on that order.
    val (brace, fallback) = client.onEdt { documentHighlighters(editor).sortedBy { it.endOffset } }
    assertTrue(client.onEdt { fallback.lineMarkerRenderer } is DefaultLineMarkerRenderer)
    assertTrue(brace.lineMarkerRenderer != null)
    // A fresh EditorImpl of kind DIFF over the same document serves as a diff editor, where the
    // brace marker must not be available.
    assertFalse(brace.editorFilter.isAvailableIn(com.intellij.openapi.editor.impl.EditorImpl(editor.document, null, EditorKind.DIFF)))
    assertTrue(brace.editorFilter.isAvailableIn(editor))
    client.stop(expectedErrors = 0)
  }
}
