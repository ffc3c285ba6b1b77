/*
 * Tests a declarative hint the backend sends at an offset and the clicks on it that go back to the
 * backend. The hint has two nodes, and only the second is clickable. Three clicks are sent
 * straight to the renderer: a left click on the plain node, a left click on the clickable node and
 * a right click. The test expects exactly two messages in return.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.declarative.impl.inlayRenderer.DeclarativeInlayRenderer
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.jetbrains.rd.ide.model.DeclarativeHintModel
import com.jetbrains.rd.ide.model.DeclarativeHintNodeModel
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Point
import java.awt.event.MouseEvent

/** H13: a declarative hint of the backend shows at its offset; a left click on its clickable node and a right click go to the backend. */
class FrontendDeclarativeInlayModelSupportTest {
  @Test
  fun `a declarative hint shows at its offset and reports clicks to the backend`() {
    val client = editorsClient()
    val editor = client.openEditor("a.kt", "val x = listOf(1)\n")
    // ": " is not clickable; "List<Int>" is.
    val hint = DeclarativeHintModel(listOf(DeclarativeHintNodeModel(": ", false), DeclarativeHintNodeModel("List<Int>", true)))
    // The hint goes after "val x", at offset 5.
    client.onEdt { client.backend.markup.declarativeHints("a.kt", 5, listOf(hint)) }
    // The two node texts show joined as one inlay text.
    assertEquals("5 ': List<Int>'", waitFor { inlays(editor).ifEmpty { null } })

    client.onEdt {
      val inlay = editor.inlayModel.getInlineElementsInRange(5, 5).single()
      val renderer = inlay.renderer as DeclarativeInlayRenderer
      // Builds an editor click event at x, y 5 in the editor area that targets this inlay.
      fun click(x: Int, button: Int) = EditorMouseEvent(editor, MouseEvent(editor.contentComponent, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false, button),
                                                        EditorMouseEventArea.EDITING_AREA, inlay)
      // ": " spans 0..16 of the inlay and is not clickable; "List<Int>" follows it.
      renderer.handleLeftClick(click(48, MouseEvent.BUTTON1), Point(5, 5), false)
      // The left click before it, at inlay point x 5, falls on ": " and sends nothing; this one at
      // x 30 is on "List<Int>", reported as hint 0, node 1.
      renderer.handleLeftClick(click(70, MouseEvent.BUTTON1), Point(30, 5), false)
      // A right click anywhere on the hint asks for its menu.
      renderer.handleRightClick(click(70, MouseEvent.BUTTON3), Point(30, 5))
    }
    // Only the click on the clickable node and the right click reached the backend.
    assertEquals(listOf("declarative hint click 1 hint 0 node 1", "declarative hint menu 1 hint 0"), client.backend.markup.received)
    client.stop()
  }
}
