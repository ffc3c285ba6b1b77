/*
 * Checks that an editor's breadcrumbs come from the backend through the text control's crumbs
 * extension. While the backend marks crumbs as available, the frontend opens a crumb session at
 * the caret offset and shows the crumbs the backend sets on it. Each caret move opens a new
 * session. Turning availability off removes the breadcrumbs component.
 */
package com.jetbrains.thinclient.editors.breadcrumbs

import com.intellij.xml.breadcrumbs.BreadcrumbsComponent
import com.intellij.xml.breadcrumbs.NavigatableCrumb
import com.jetbrains.rd.ide.model.CrumbModel
import com.jetbrains.rd.ide.model.CrumbSession
import com.jetbrains.rd.ide.model.CrumbsTextControlExtension
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

/** D14: breadcrumbs of an editor, computed by the backend for the caret offset. */
class ThinClientBreadcrumbsCollectorTest {
  @Test
  fun `when the backend has crumbs the editor shows those of its caret, asking again when the caret moves`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "class A { fun f() {} }")
    // single() requires the text control to carry exactly one crumbs extension.
    val crumbs = client.onEdt { editor.textControlModel!!.extensions.filterIsInstance<CrumbsTextControlExtension>().single() }
    val asked = CopyOnWriteArrayList<Int>()
    client.onEdt {
      // The backend answers each session with the crumbs at its offset.
      crumbs.crumbsSession.advise(Lifetime.Eternal) { session: CrumbSession? ->
        if (session == null) return@advise
        // Offsets are recorded so the test can confirm exactly two sessions were opened, one for
        // each caret position.
        asked.add(session.offset)
        // Offsets below 10 are before "fun" in the text, so the first session at 0 gets one crumb,
        // and caret 15 gets both crumbs.
        val names = if (session.offset < 10) listOf("A") else listOf("A", "f")
        // Every crumb gets the range 0..1, which the last assertion reads back as the highlight
        // start.
        session.crumbs.set(names.map { CrumbModel(it, null, null, RdTextRange(0, 1), emptyList()) })
      }
    }
    // Until the backend reports crumbs, the editor has no breadcrumbs component at all.
    assertNull(client.onEdt { BreadcrumbsComponent.of(editor) })
    client.onEdt { crumbs.areCrumbsAvailable.set(true) }
    waitFor { BreadcrumbsComponent.of(editor)?.crumbs?.map { it.getText() }?.takeIf { it == listOf("A") } }

    client.console("caret 15")
    waitFor { BreadcrumbsComponent.of(editor)?.crumbs?.map { it.getText() }?.takeIf { it == listOf("A", "f") } }
    // The first session was asked at offset 0, where the newly opened editor has its caret.
    assertEquals(listOf(0, 15), asked)
    assertEquals(0, client.onEdt { (BreadcrumbsComponent.of(editor)!!.crumbs.first() as NavigatableCrumb).getHighlightRange()!!.startOffset })

    client.onEdt { crumbs.areCrumbsAvailable.set(false) }
    assertNull(client.onEdt { BreadcrumbsComponent.of(editor) })
    client.stop()
  }
}
