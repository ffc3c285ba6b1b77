/*
 * Checks that a backend problem's tooltip is fetched lazily from the backend. The console makes
 * the backend highlight a range, and the test turns the frontend highlighter into a HighlightInfo.
 * The test then either moves the mouse over it through the requester registered at the
 * editor-factory mouse-motion extension point, or asks for the tooltip directly. Finally it
 * compares the description and tooltip text.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.NotCalculatedTooltipModel
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.ide.model.TooltipModel
import com.jetbrains.rdclient.daemon.documentHighlighters
import com.jetbrains.rdclient.daemon.markupConsole
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicInteger

/** H6: the tooltip of a backend problem is asked of the backend when shown, or ahead of time when the mouse comes near. */
class FrontendLazyTooltipHighlightInfoRequesterTest {
  @Test
  fun `a problem's tooltip comes from the backend, asked when the mouse moves over it`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "val x = 1")
    // In 'val x = 1' the range 4..5 is the x.
    client.markupConsole("backend highlight a.txt 4 5 UNUSED WARNING")
    val info = HighlightInfo.fromRangeHighlighter(client.documentHighlighters(editor).single())!!
    assertEquals("WARNING", info.severity.name)

    val requester = ExtensionPointName<EditorMouseMotionListener>("com.intellij.editorFactoryMouseMotionListener").extensionList
      .filterIsInstance<FrontendLazyTooltipHighlightInfoRequester>().single()
    // offsetToXY(4) gives the position of the x, so the synthetic move lands on the highlighted
    // range.
    val point = client.onEdt { editor.offsetToXY(4) }
    client.onEdt {
      requester.mouseMoved(EditorMouseEvent(editor, MouseEvent(editor.contentComponent, MouseEvent.MOUSE_MOVED, 0, 0, point.x, point.y, 0, false),
                                            EditorMouseEventArea.EDITING_AREA))
    }
    // waitFor is needed because the description arrives only after the backend answers the request
    // that the move started.
    assertEquals("UNUSED (WARNING)", waitFor { info.getDescription() })
    assertEquals("<html>UNUSED (WARNING)</html>", client.onEdt { info.getToolTip() })
    client.stop()
  }

  @Test
  fun `a tooltip the backend has not computed yet is asked again`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "val x = 1")
    val asked = AtomicInteger()
    client.onEdt {
      val markup = client.backend.markup.markupsOf("a.txt", ofEditors = false).single().model
      // The handler is set before the highlight exists, so every tooltip request reaches it.
      // incrementAndGet returns 1 and 2 for the first two calls, which are answered
      // NotCalculatedTooltipModel, and 3 for the third, which is answered 'ready'.
      markup.highlighterTooltipProviderModel.getTooltip.set { _: Long ->
        if (asked.incrementAndGet() < 3) NotCalculatedTooltipModel() else StringTooltipModel("ready") as TooltipModel
      }
    }
    client.markupConsole("backend highlight a.txt 4 5 UNUSED WARNING")
    val info = HighlightInfo.fromRangeHighlighter(client.documentHighlighters(editor).single())!!
    assertEquals("<html>ready</html>", client.onEdt { info.getToolTip() })
    // At least three calls show that fresh requests followed the two not-calculated answers.
    assertTrue(asked.get() >= 3)
    client.stop()
  }
}
