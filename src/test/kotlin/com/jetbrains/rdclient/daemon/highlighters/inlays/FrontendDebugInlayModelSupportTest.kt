package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.jetbrains.rd.ide.model.InlineDebugRendererModel
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent

/** H16: a debugger value of the backend shows after its line's end, and a click on its text goes to the backend. */
class FrontendDebugInlayModelSupportTest {
  @Test
  fun `a debugger inline value shows after the line and reports clicks on its text`() {
    val client = editorsClient()
    val editor = client.openEditor("a.kt", "val x = 1\nval y = 2\n")
    // Offset 9 is the end of the first line, after "val x = 1".
    client.backendAdds("a.kt", 9) { id, version, properties ->
      InlineDebugRendererModel(RichTextModel(listOf(RichStringModel("x = "), RichStringModel("1"))), false, false, false, "",
                               LAYER, false, version, false, false, false, null, null, id, properties, 9, 9)
    }
    // The two rich strings are shown joined as one text.
    assertEquals("9 'x = 1'", waitFor { inlays(editor).ifEmpty { null } })

    // The line ends at x 72; the value's text starts one column after it.
    client.onEdt {
      editor.contentComponent.dispatchEvent(MouseEvent(editor.contentComponent, MouseEvent.MOUSE_CLICKED, 0, 0, 84, 5, 1, false, MouseEvent.BUTTON1))
    }
    // The click falls on the value's text area and carries the highlighter's id 1.
    assertEquals(listOf("inlay mouse DebugMouseClickedEventModel(area=TEXT, id=1)"), client.backend.markup.received)
    client.stop()
  }
}
