/*
 * Tests the backend's hint inlays in an editor. The first test adds one from the console, reads
 * the console's description of a.kt's inlays, types before it and then removes it. The second test
 * adds one inlay that shows only in push-to-hint mode and one plain inlay. It then turns the mode
 * on and off through the push-to-hint settings service and checks which inlays are shown each
 * time.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.ide.model.InlayPlacement
import com.jetbrains.rd.ide.model.InlayProperties
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rdclient.daemon.markupConsole
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.ConsoleMarkup

/** H11: a hint inlay of the backend shows in the editor at its offset, moves with the text and goes when removed. */
class FrontendHintInlayModelSupportTest {
  @Test
  fun `a hint inlay sent from the console shows at its offset and moves with the text`() {
    val client = editorsClient()
    client.openEditor("a.kt", "fun f(x: Int) = x\n")
    // An inline hint "name:" at offset 6, just after "fun f(".
    client.markupConsole("backend inlay a.kt 6 name:")
    // Reads the console's description line for a.kt's inlays.
    val show = { ConsoleMarkup(client.backend).describe().single { it.startsWith("Inlays in a.kt") } }
    // The inlay is not there at once, so waitFor retries until the line ends with it.
    assertEquals("Inlays in a.kt: 6 'name:'", waitFor { show().takeIf { it.endsWith("'name:'") } })

    client.console("caret 0")
    client.console("type //")
    // Two typed characters at 0 move the inlay from 6 to 8.
    assertEquals("Inlays in a.kt: 8 'name:'", client.onEdt(show))

    client.markupConsole("backend remove a.kt 1")
    // After removal the description reads "none".
    assertEquals("Inlays in a.kt: none", waitFor { show().takeIf { it.endsWith("none") } })
    client.stop()
  }

  @Test
  fun `a push-to-hint inlay shows only while push-to-hint mode is on`() {
    val client = editorsClient()
    val editor = client.openEditor("a.kt", "val x = 1\n")
    client.backendAdds("a.kt", 5) { id, version, properties ->
      HintInlayHighlighterModel(InlayPlacement.INLINE, false, 0, RichTextModel(listOf(RichStringModel(": Int"))), null,
                                InlayProperties(inPushToHintMode = true), LAYER, false, version, false, false, false, null, null, id, properties, 5, 5)
    }
    // A plain console inlay at 9 that shows in either mode.
    client.markupConsole("backend inlay a.kt 9 always")
    // Only the plain inlay shows while the mode is off.
    assertEquals("9 'always'", waitFor { inlays(editor).ifEmpty { null } })

    val service = PushToHintSettingsService.getInstance(client.project())
    // Turning the mode on for this editor brings in the hidden ": Int" inlay, listed before the
    // one at 9.
    client.onEdt { service.setModeFromWidget(editor, true) }
    assertEquals("5 ': Int', 9 'always'", waitFor { inlays(editor).takeIf { it.contains("Int") } })
    client.onEdt { service.setModeFromWidget(editor, false) }
    // Turning it off hides it again and leaves the plain one.
    assertEquals("9 'always'", waitFor { inlays(editor).takeIf { !it.contains("Int") } })
    client.stop()
  }
}
