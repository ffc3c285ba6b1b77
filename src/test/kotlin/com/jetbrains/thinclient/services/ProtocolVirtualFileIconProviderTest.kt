/*
 * Checks the icon provider for files served through the thin client's file manager. For a remote
 * file, the provider returns a deferred icon. Once that icon is evaluated, a later request starts
 * out painting the computed backend icon. A file from the local file system gets no icon from this
 * provider.
 */
package com.jetbrains.thinclient.services

import com.intellij.ide.FileIconProvider
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.DeferredIconImpl
import com.jetbrains.rd.ide.model.IconIdModel
import com.jetbrains.rd.ui.icons.ModelIcon
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ProtocolVirtualFileIconProviderTest {
  @Test
  fun `a remote file shows the backend's icon, starting from the last one computed, and a local file is left to others`() {
    val client = TestClient()
    val local = Files.writeString(client.folder.resolve("Main.kt"), "fun main() {}")
    val project = client.project()
    // Backslashes become forward slashes, so the lookup path has the same form on every platform.
    val path = local.toAbsolutePath().normalize().toString().replace('\\', '/')
    val file = runBlocking { ThinClientVirtualFileManager.getInstance().findFileAsync(path, false) }!!

    val first = FileIconProvider.iconOf(file, 0, project) as DeferredIconImpl<*>
    // Evaluating the deferred icon computes the backend's icon, here the one for Kotlin files.
    val computed = runBlocking { first.evaluate() } as ModelIcon
    assertEquals(IconIdModel("file-type:kt"), computed.model)
    val next = FileIconProvider.iconOf(file, 0, project) as DeferredIconImpl<*>
    // A fresh deferred icon already paints the icon computed before, without being evaluated.
    assertEquals(IconIdModel("file-type:kt"), (next.currentlyPaintedIcon() as ModelIcon).model)

    // The same file on disk, found through the local file system, gets null here, which leaves it
    // to other providers.
    assertNull(FileIconProvider.iconOf(LocalFileSystem.getInstance().findFileByNioFile(local)!!, 0, project))
    client.stop()
  }
}
