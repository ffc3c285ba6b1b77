/*
 * Checks that document patches from the backend are applied to frontend documents. One test has
 * the backend engine replace the text and compares versions, then types to show that the
 * frontend's version is accepted. The other enables unique ids, fires a patch for another document
 * instance, and expects the patch to be ignored.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.document.nextVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentModificationKind
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.thinclient.backendText
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** D2 (through A9's patch handlers): the document changes the backend sends are applied to the frontend's documents. */
class FrontendPatchDocumentItemHandlerTest {
  @Test
  fun `a backend change is applied and the document's version follows the backend's, so typing after it is taken`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    val project = client.project()
    val id = client.onEdt { editor.document.getDocumentId(project)!! }
    // Replacing offsets 0 to 5 of 'hello' with 'bye' rewrites the whole text.
    client.onEdt { client.backend.engine.change(id, 0, 5, "bye") }
    waitFor { editor.document.text.takeIf { it == "bye" } }
    // The frontend synchronizer's version must equal the backend copy's version, and the typing
    // below then shows that this version is accepted.
    assertEquals(client.onEdt { client.backend.documents.copyOf(id)!!.version }, client.onEdt { editor.document.getDocumentSynchronizer(project)!!.version })

    client.console("caret 3")
    client.console("type !")
    assertEquals("bye!", client.backendText(editor))
    client.stop()
  }

  @Test
  fun `with unique document ids on, a change for another instance of the document is skipped`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "hello")
    val project = client.project()
    val id = client.onEdt { editor.document.getDocumentId(project)!! }
    // The registry value is set on the UI thread before the patch is fired, so the handler sees
    // unique ids enabled when it decides.
    client.onEdt { Registry.get("rd.client.patch.engine.enable.unique.document.id").setValue("true") }

    val version = client.onEdt { client.backend.documents.copyOf(id)!!.version }
    val newVersion = nextVersion(version, 0, 0, "", "x", 5)
    // The change carries 'x' at offset 0 and names the instance 'another instance', which differs
    // from the open document's instance.
    val change = RdDocumentChange(0, 0, "x", "", RdDocumentModificationKind.Other, 5, null, false, id, newVersion, version, "another instance")
    client.onEdt {
      client.backend.protocol.documentsOperationModel.requestResponseModel.backendPatches.fire(RdPatchWithMetadata(
        RdPatch(listOf(change), emptyList(), listOf(RdPatchDocumentVersion(version, id, "another instance")),
                listOf(RdPatchDocumentVersion(newVersion, id, "another instance")))))
    }
    client.console("caret 5")
    client.console("type !")
    // Had the patch been applied, the text would start with 'x'. 'hello!' on both sides shows the
    // patch was skipped and that later typing still matches the backend.
    assertEquals("hello!", client.onEdt { editor.document.text })
    assertEquals("hello!", client.backendText(editor))
    client.stop()
  }
}
