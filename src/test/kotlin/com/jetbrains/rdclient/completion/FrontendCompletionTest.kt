/*
 * Checks completion answers sent by the backend. The console's backend complete command lists
 * items, and they must show as the active lookup of the frontend editor. The nested tests cover
 * when that lookup closes, and in which editors the autopopup is left to the other confidences.
 * Each test makes its own client and stops it at the end.
 */
package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.completion.CompletionConfidence
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import standin.ConsoleCompletion

/** A16: the backend's completion items show as the lookup of the frontend's editor. */
class FrontendCompletionTest {
  @Test
  fun `the backend's completion answer shows as the editor's lookup of its items`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "fo")
    // The items are given comma-separated, in the order the lookup is expected to list them.
    ConsoleCompletion(client.backend).command("backend complete foo,forEach")
    val shown = client.onEdt {
      // Each lookup item is mapped to its protocol item and rendered into a presentation, whose
      // item text is collected. An item with no protocol item gives null, and a missing lookup
      // gives null as a whole, so either would fail the comparison.
      LookupManager.getActiveLookup(editor)?.items?.map { tryGetProtocolItem(it)?.let { item -> LookupElementPresentation().also(item::renderElement).itemText } }
    }
    assertEquals(listOf("foo", "forEach"), shown)
    client.stop()
  }

  /** The rules of the frontend's lookup and of the completion autopopup. */
  @Nested
  inner class Rules {
    @Test
    fun `the lookup stays open through a change from the backend and closes on the frontend's own change`() {
      val client = editorsClient()
      val editor = client.openEditor("a.txt", "fo")
      ConsoleCompletion(client.backend).command("backend complete foo")
      client.onEdt {
        // The backend builds a change that inserts "x" at offset 0 of the editor's document, then
        // sends it as a backend patch.
        val patch = client.backend.documents.change(editor.textControlId!!.documentId, 0, 0, "x")
        client.backend.protocol.documentsOperationModel.requestResponseModel.backendPatches.fire(RdPatchWithMetadata(patch))
      }
      assertEquals("xfo", client.onEdt { editor.document.text })
      // The lookup is still open after the backend's change, although the text is now "xfo".
      assertNotNull(client.onEdt { LookupManager.getActiveLookup(editor) })
      // A write action inserting "y" is the frontend's own change, and it is expected to close the
      // lookup.
      client.onEdt { ApplicationManager.getApplication().runWriteAction { editor.document.insertString(0, "y") } }
      assertNull(client.onEdt { LookupManager.getActiveLookup(editor) })
      client.stop()
    }

    @Test
    fun `the autopopup is left to the other confidences only in editors the frontend's completion serves`() {
      val client = editorsClient()
      val editor = client.openEditor("a.txt", "fo")
      val project = client.project()
      client.onEdt {
        val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!!
        // In an editor the frontend's completion serves, the autopopup is not skipped, so the
        // decision is left to the other confidences.
        assertFalse(CompletionConfidence.shouldSkipAutopopup(editor, file, file, 1))
        val local = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument("fo"), project)
        // An editor made directly from a new document is not one the frontend's completion serves,
        // and for it the autopopup is skipped.
        assertTrue(CompletionConfidence.shouldSkipAutopopup(local, file, file, 1))
        // The editor made here is released on the EDT before the client stops.
        EditorFactory.getInstance().releaseEditor(local)
      }
      client.stop()
    }
  }
}
