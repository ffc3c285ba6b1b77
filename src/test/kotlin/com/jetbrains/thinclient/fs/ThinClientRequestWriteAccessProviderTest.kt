/*
 * Makes a file read-only on disk, opens it as a remote file and asks for write access. The backend
 * grants the request; the test then checks the disk permission, the remote file and its document
 * in that order, because each of them changes later than the one before.
 */
package com.jetbrains.thinclient.fs

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.codeWithMe.model.userPermissionModel
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ThinClientRequestWriteAccessProviderTest {
  @Test
  fun `changing a read-only remote file asks the backend for write access, and the file becomes writable once granted`() {
    val client = TestClient()
    val path = client.folder.resolve("locked.txt")
    Files.writeString(path, "text")
    // The file is read-only before the project opens, so the remote file starts out not writable.
    path.toFile().setWritable(false)
    val project = client.project()
    // The host lets this user edit files (its own permission check stays out of the way).
    client.onEdt { client.backend.protocol.userPermissionModel.accessLevels["FileAccessLevel"] = FileAccessLevel.FullAccess.ordinal }
    val file = runBlocking { ThinClientVirtualFileManager.getInstance().findFileAsync(path.toString().replace('\\', '/'), false) }!!
    val document = client.onEdt { FileDocumentManager.getInstance().getDocument(file)!! }
    assertFalse(document.isWritable)

    // Not writable yet: the request goes to the backend, whose user grants it.
    assertFalse(client.onEdt { FileDocumentManager.getInstance().requestWritingStatus(document, project).hasWriteAccess() })
    // Polls until the remote file reports the grant.
    waitFor { file.isWritable.takeIf { it } }
    // The grant sets the owner-write bit on disk; reading POSIX permissions requires a POSIX file
    // system.
    assertTrue(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(path))
    // The document turns writable after its file, so it is polled separately.
    waitFor { document.isWritable.takeIf { it } }
    // Asking again now succeeds without a new request.
    assertTrue(client.onEdt { FileDocumentManager.getInstance().requestWritingStatus(document, project).hasWriteAccess() })
    client.stop()
  }
}
