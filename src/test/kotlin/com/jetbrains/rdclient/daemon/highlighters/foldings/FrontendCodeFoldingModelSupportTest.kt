/*
 * Tests how the backend's foldings become fold regions in an editor. A folding sent from the
 * console appears as an expanded region and shifts with typed text. Collapsing it by hand sends
 * its state back to the backend, and removing it from the backend clears it. A second test sets up
 * two nested foldings and runs the platform's collapse-block handler with the caret inside both.
 * It checks that only the inner region collapses and that the caret moves to the inner region's
 * end.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.codeInsight.folding.CollapseBlockHandler
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rdclient.daemon.markupConsole
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** H10: the backend's foldings of an editor become its fold regions; the user's folding goes back to the backend. */
class FrontendCodeFoldingModelSupportTest {
  /**
   * Turns each fold region into "start..end placeholder state" for comparing against expected
   * lists.
   */
  private fun regions(editor: com.intellij.openapi.editor.Editor) =
    editor.foldingModel.allFoldRegions.map { "${it.startOffset}..${it.endOffset} ${it.placeholderText} ${if (it.isExpanded) "expanded" else "collapsed"}" }

  @Test
  fun `a folding sent by the backend becomes a fold region that follows the text, reports its state and goes when removed`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "fun a() { body }")
    // A folding over "{ body }" (8..16) with placeholder "{...}".
    client.markupConsole("backend fold a.txt 8 16 {...}")
    // Regions arrive later, so waitFor retries until there is at least one.
    assertEquals(listOf("8..16 {...} expanded"), waitFor { regions(editor).ifEmpty { null } })

    client.console("caret 0")
    client.console("type //")
    // Two typed characters at 0 move the region from 8..16 to 10..18.
    assertEquals(listOf("10..18 {...} expanded"), client.onEdt { regions(editor) })

    // The platform lets a fold region's expanded state change only inside a batch folding
    // operation.
    client.onEdt { editor.foldingModel.runBatchFoldingOperation { editor.foldingModel.allFoldRegions.single().isExpanded = false } }
    // The backend gets the new state under the folding's id, 1.
    assertEquals(listOf("fold 1 expanded=false"), client.backend.markup.received)

    client.markupConsole("backend remove a.txt 1")
    assertEquals(emptyList<String>(), client.onEdt { regions(editor) })
    client.stop()
  }

  @Test
  fun `collapsing the code block at the caret collapses the innermost code block fold around it`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "class A { fun a() { body } }")
    // The outer folding covers the class body "{ fun a() { body } }" (8..28).
    client.markupConsole("backend fold a.txt 8 28 {...}")
    // The inner folding covers "{ body }" (18..26); both contain caret offset 21.
    client.markupConsole("backend fold a.txt 18 26 {..}")
    // Waits until both regions exist before the caret moves.
    waitFor { regions(editor).takeIf { it.size == 2 } }
    client.console("caret 21")

    val project = client.project()
    client.onEdt {
      val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!!
      CollapseBlockHandler.forLanguage(file.language.id)!!.invoke(project, editor, file)
    }
    // Only the innermost region around the caret collapses; the outer one stays expanded.
    assertEquals(listOf("8..28 {...} expanded", "18..26 {..} collapsed"), client.onEdt { regions(editor) })
    // The caret ends at 26, the end offset of the collapsed inner region.
    assertEquals(26, client.onEdt { editor.caretModel.offset })
    client.stop()
  }
}
