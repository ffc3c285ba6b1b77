/*
 * Checks that an inlay the backend sends as a presentation tree shows the tree's text on the
 * frontend, and that a click on its mouse-listening part reaches the backend. The test opens an
 * editor and has the backend add a constrained inlay highlighter at offset 5 through backendAdds.
 * It waits for the listing from inlays, then clicks the inlay's cached presentation on the UI
 * thread and reads what the backend's markup received.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.codeInsight.hints.LinearOrderInlayRenderer
import com.jetbrains.rd.ide.model.ChangeOnMouseEventPresentationModel
import com.jetbrains.rd.ide.model.ConstrainedInlayHighlighterModel
import com.jetbrains.rd.ide.model.HorizontalConstraintsModel
import com.jetbrains.rd.ide.model.InlayPresentationRootModel
import com.jetbrains.rd.ide.model.InsetPresentationModel
import com.jetbrains.rd.ide.model.SequencePresentationModel
import com.jetbrains.rd.ide.model.TextInlayPresentationModel
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Point
import java.awt.event.MouseEvent

/** H12: an inlay the backend sends as a presentation tree shows its text, and clicks on its listened part go to the backend. */
class FrontendInlayWithPresentationModelSupportTest {
  @Test
  fun `a presentation inlay shows its parts and reports clicks to the backend`() {
    val client = editorsClient()
    val editor = client.openEditor("a.kt", "val x = listOf(1)\n")
    // The tree holds ': ' and then 'List<Int>' inside an inset and a mouse-event wrapper, and the
    // listing expects the two texts joined as ': List<Int>'.
    val tree = SequencePresentationModel(listOf(TextInlayPresentationModel(": ", true),
                                                ChangeOnMouseEventPresentationModel(InsetPresentationModel(1, 1, 0, 0, TextInlayPresentationModel("List<Int>", true)))))
    // Offset 5 in 'val x = listOf(1)' falls just after the x, and the range 5 to 5 is empty.
    client.backendAdds("a.kt", 5) { id, version, properties ->
      ConstrainedInlayHighlighterModel(InlayPresentationRootModel(tree), HorizontalConstraintsModel(0, true, false),
                                       LAYER, false, version, false, false, false, null, null, id, properties, 5, 5)
    }
    // ifEmpty maps an empty listing to null, so waitFor has no value until the inlay exists.
    assertEquals("5 ': List<Int>'", waitFor { inlays(editor).ifEmpty { null } })

    client.onEdt {
      val renderer = editor.inlayModel.getInlineElementsInRange(5, 5).single().renderer as LinearOrderInlayRenderer<*>
      renderer.cachedPresentation.mouseClicked(MouseEvent(editor.contentComponent, MouseEvent.MOUSE_CLICKED, 0, 0, 50, 0, 1, false, MouseEvent.BUTTON1), Point(30, 5))
    }
    assertEquals(listOf("inlay click 1"), client.backend.markup.received)
    client.stop()
  }
}
