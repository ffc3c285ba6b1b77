package com.jetbrains.thinclient.fs

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.ide.vfs.rpcId
import com.intellij.ide.vfs.virtualFile
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.editorsClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.nio.file.Files

class FrontendVirtualFileRpcSerializerTest {
  @Test
  fun `remote files, documents and data contexts go over RPC in the form the backend reads`() {
    val client = editorsClient()
    val project = client.project()
    val path = client.folder.resolve("a.txt")
    Files.writeString(path, "text")
    // Paths go with forward slashes, so Windows separators are replaced first.
    val file = runBlocking { ThinClientVirtualFileManager.getInstance().findFileAsync(path.toString().replace('\\', '/'), false) }!!

    // A remote file comes back as itself; a file of another file system does not go at all.
    assertSame(file, file.rpcId().virtualFile())
    // A LightVirtualFile is not a remote file, so its id resolves to nothing.
    assertNull(LightVirtualFile("local.txt").rpcId().virtualFile())

    // The document of a remote file goes bound to the backend and comes back as itself.
    val document = client.onEdt { FileDocumentManager.getInstance().getDocument(file)!! }
    // A null here would mean the document cannot be sent, and !! fails the test in that case.
    val serialized = client.onEdt { CustomTypeRpcSerializer.serializeToRpc(Document::class, document) }!!
    // assertSame requires the very same instance, not an equal copy.
    assertSame(document, client.onEdt { CustomTypeRpcSerializer.deserializeFromRpc(Document::class, serialized) })

    // A data context goes as the timestamps of what it holds; it does not come back on this side.
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build()
    // The serialized form is checked for null before it is read back.
    val sent = client.onEdt { CustomTypeRpcSerializer.serializeToRpc(DataContext::class, context) }
    assertNotNull(sent)
    assertNull(CustomTypeRpcSerializer.deserializeFromRpc(DataContext::class, sent!!))
    client.stop()
  }
}
