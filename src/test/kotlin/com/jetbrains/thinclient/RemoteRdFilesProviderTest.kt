/*
 * Checks how documents are resolved to virtual files on the thin client. A file written into the
 * project folder is first found through the client's file manager. Its file id then has to resolve
 * to the same URL through the files provider and through the application backend. Ids given as a
 * plain local path resolve to nothing, and trying to create one writes no file.
 */
package com.jetbrains.thinclient

import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import com.jetbrains.rdclient.services.RdVirtualFilesProvider
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Files

class RemoteRdFilesProviderTest {
  @Test
  fun `a document id with a file id is the remote file, a local path is not resolved, and nothing is created`() {
    val client = TestClient()
    val local = Files.writeString(client.folder.resolve("a.txt"), "text")
    client.project()
    // Made absolute and normalized, with backslashes turned into slashes, so "C:\tmp\a.txt"
    // becomes "C:/tmp/a.txt".
    val path = local.toAbsolutePath().normalize().toString().replace('\\', '/')
    val file = runBlocking { ThinClientVirtualFileManager.getInstance().findFileAsync(path, false) }!!
    val provider = RdVirtualFilesProvider.getInstance()
    val documentId = RdDocumentIdWithFileId(file.fileId)
    assertEquals(file.url, provider.findVirtualFile(documentId)?.url)
    assertEquals(file.url, provider.tryCreateVirtualFile(documentId)?.url)
    assertEquals(file.url, AppLevelIdeBackend.instance.findVirtualFile(documentId)?.url)
    // The same file named by its local path instead of its file id is not found.
    assertNull(provider.findVirtualFile(RdFileDocumentId("file", path)))
    assertNull(provider.tryCreateVirtualFile(RdFileDocumentId("file", client.folder.resolve("new.txt").toString())))
    // tryCreateVirtualFile returned null and left the disk unchanged.
    assertEquals(false, Files.exists(client.folder.resolve("new.txt")))
    client.stop()
  }
}
