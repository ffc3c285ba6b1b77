/*
 * Checks a backend-rendered doc comment from start to finish. The backend's renderDoc makes the
 * frontend fold the comment into a custom fold region whose DocRenderer holds the backend's HTML.
 * updateDoc then replaces that HTML, and an activated psi_element link opens the linked
 * documentation. Finally a console removal drops the region.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.codeInsight.documentation.render.DocRenderer
import com.intellij.lang.documentation.ide.impl.DocumentationManager
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.daemon.markupConsole
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.event.HyperlinkEvent
import javax.swing.text.PlainDocument

/** H17: a doc comment the backend renders folds into a region showing the backend's text; its links open the linked documentation. */
class FrontendDocRenderManagerTest {
  /**
   * Custom fold regions are the only regions this test counts as rendered docs.
   */
  private fun docRegions(editor: Editor) = editor.foldingModel.allFoldRegions.filterIsInstance<CustomFoldRegion>()

  @Test
  fun `a rendered doc of the backend folds its comment, shows the backend's text and its updates, opens its links and goes when removed`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "/** Says hi */\nfun hi() = greeting\n")
    client.backend.markup.renderDoc("a.txt", 0, 14, "Says <a href=\"psi_element://greeting\">hi</a>")
    val region = waitFor { docRegions(editor).singleOrNull() }
    val renderer = region.renderer as DocRenderer
    assertEquals("0..14 collapsed", "${region.startOffset}..${region.endOffset} ${if (region.isExpanded) "expanded" else "collapsed"}")
    assertEquals("Says <a href=\"psi_element://greeting\">hi</a>", renderer.html)

    client.backend.markup.updateDoc("a.txt", 1, "Says hello")
    // takeIf keeps waiting until the new HTML arrives on the same renderer object, so the renderer
    // is updated in place and not replaced.
    assertEquals("Says hello", waitFor { renderer.html.takeIf { it == "Says hello" } })

    val click = HyperlinkEvent(editor.contentComponent, HyperlinkEvent.EventType.ACTIVATED, null, "psi_element://greeting", PlainDocument().defaultRootElement)
    renderer.linkActivationHandler.activateLink(click, renderer)
    assertEquals("greeting", DocumentationManager.getInstance(client.project()).shownHtml)

    client.markupConsole("backend remove a.txt 2")
    // This is checked without waitFor, so the removal must be complete once the console command
    // returns.
    assertTrue(client.onEdt { docRegions(editor).isEmpty() })
    client.stop()
  }
}
