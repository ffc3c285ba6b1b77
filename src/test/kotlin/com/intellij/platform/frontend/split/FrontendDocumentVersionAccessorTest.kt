/*
 * Checks that the version an RPC patch carries for a document changes when the document is edited,
 * and that it matches the value and hash of the version held by the document's synchronizer. It
 * opens an editor, reads the version, types and reads it again. A document created outside any
 * editor gives null.
 */
package com.intellij.platform.frontend.split

import com.intellij.ide.rpc.DocumentPatchVersionAccessor
import com.intellij.openapi.editor.EditorFactory
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** C37: RPC patches name a document by the version its synchronizer holds; an unbound document has none. */
class FrontendDocumentVersionAccessorTest {
  @Test
  fun `a bound document's patch version follows its changes, and an unbound document has none`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "abc")
    val project = client.project()
    // The version is read on the event-dispatch thread before the edit. The !! fails the test at
    // once if the bound document has no version.
    val before = client.onEdt { DocumentPatchVersionAccessor.getDocumentVersion(editor.document, project)!! }
    client.console("type x")
    val after = client.onEdt { DocumentPatchVersionAccessor.getDocumentVersion(editor.document, project)!! }
    assertNotEquals(before, after)
    // The synchronizer's version is cast to RdDocumentVersion. It is then compared with the
    // accessor's result on value and hash only, not by equality of the two objects.
    val synchronized = client.onEdt { editor.document.getDocumentSynchronizer(project)!!.version as RdDocumentVersion }
    assertEquals(synchronized.value to synchronized.hash, after.value to after.hash)
    // A document made directly by EditorFactory has no synchronizer for the project, so the
    // accessor is expected to return null for it.
    assertNull(client.onEdt { DocumentPatchVersionAccessor.getDocumentVersion(EditorFactory.getInstance().createDocument("loose"), project) })
    client.stop()
  }
}
