/*
 * Opens a file, grants the user FullAccess on the host, then switches the session's readonlyMode.
 * While the mode is Build, FileDocumentManager refuses writing, and the thin-client
 * WritingAccessProvider gives the build message and marks the file not potentially writable.
 * Clearing the mode to null makes the file writable again.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.WritingAccessProvider
import com.jetbrains.codeWithMe.model.userPermissionModel
import com.jetbrains.rd.ide.model.ReadonlyModeReasons
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThinClientWriteAccessProviderTest {
  @Test
  fun `while the host is read-only its files may not be edited here, and the user is told why`() {
    val client = editorsClient()
    val project = client.project()
    val editor = client.openEditor("a.txt", "text")
    // Asks again on each call, so the result follows the current readonlyMode.
    fun writable() = client.onEdt { FileDocumentManager.getInstance().requestWritingStatus(editor.document, project).hasWriteAccess() }
    // The host lets this user edit files.
    client.onEdt { client.backend.protocol.userPermissionModel.accessLevels["FileAccessLevel"] = FileAccessLevel.FullAccess.ordinal }
    // Exactly one provider of this class is registered for the project.
    val provider = WritingAccessProvider.getProviders(project).filterIsInstance<ThinClientWriteAccessProvider>().single()
    assertTrue(writable())

    // Setting a reason turns read-only on; the Build reason selects the building message checked
    // below.
    client.onEdt { project.frontendProjectSession.protocolModel.readonlyMode.value = ReadonlyModeReasons.Build }
    assertFalse(writable())
    assertEquals("The host is building the project; files are read-only until it ends.", provider.getReadOnlyMessage())
    assertFalse(provider.isPotentiallyWritable(editor.virtualFile!!))

    // Null means no reason, so the file is writable again.
    client.onEdt { project.frontendProjectSession.protocolModel.readonlyMode.value = null }
    assertTrue(writable())
    client.stop()
  }
}
