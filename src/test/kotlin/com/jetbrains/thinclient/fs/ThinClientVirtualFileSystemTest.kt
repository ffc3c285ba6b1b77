/*
 * Checks the remote file system against real files in the client's folder. It finds a file by path
 * and reads its name, length, URL, content and writability. It then resolves the file through
 * FileIdAdapter ids and checks that a missing path gives null. Last, it makes the file read-only
 * on disk, tells the backend, and expects a writable-property change event on the VFS bus.
 */
package com.jetbrains.thinclient.fs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.BulkFileListener
import com.intellij.openapi.vfs.FileIdAdapter
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.WritingAccessProvider
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class ThinClientVirtualFileSystemTest {
  /**
   * Absolute, normalized and with forward slashes; this is the path form used for lookups and
   * inside the file's URL.
   */
  private fun TestClient.pathOf(name: String): String = folder.resolve(name).toAbsolutePath().normalize().toString().replace('\\', '/')

  /**
   * Content is not requested by default; the !! fails the test if the file is not found.
   */
  private fun TestClient.find(name: String, requestContent: Boolean = false): ThinClientVirtualFile =
    runBlocking { ThinClientVirtualFileManager.getInstance().findFileAsync(pathOf(name), requestContent) }!!

  @Test
  fun `the remote file system shows the folder's files, their content, and their changes`() {
    val client = TestClient()
    Files.writeString(client.folder.resolve("a.txt"), "hello")
    client.project()
    val fileSystem = VirtualFileManager.getInstance().getFileSystem(ThinClientVirtualFileSystem.PROTOCOL)
    assertTrue(fileSystem is ThinClientVirtualFileSystem)

    val file = client.find("a.txt")
    assertEquals("a.txt", file.name)
    // "hello" is 5 bytes.
    assertEquals(5L, file.length)
    assertEquals("cwm://" + client.pathOf("a.txt"), file.url)
    assertEquals("hello", String(file.inputStream.readAllBytes()))
    assertTrue(file.isWritable)
    // Files of the backend are found again by the ids that saved editor entries keep, with or without the
    // creation time of the backend's file system.
    val adapter = FileIdAdapter.getInstance()!!
    val id = adapter.getId(file)!!
    // With the managing file system's creation time, the id resolves to the very same instance.
    assertSame(file, adapter.getFileWithTimestamp(id, null, adapter.getManagingFsCreationTimestamp(file)))
    // Without a timestamp, the id still resolves to a file with the same path.
    assertEquals(file.path, adapter.getFile(id, null)!!.path)
    // A path that does not exist gives null rather than an exception.
    assertNull(runBlocking { ThinClientVirtualFileManager.getInstance().findFileAsync(client.pathOf("missing.txt"), false) })

    val seen = CopyOnWriteArrayList<VFileEvent>()
    ApplicationManager.getApplication().messageBus.connect().subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
      override fun after(events: List<VFileEvent>) {
        seen.addAll(events)
      }
    })
    // The disk change alone is not seen; the backend must report the file as changed.
    client.folder.resolve("a.txt").toFile().setWritable(false)
    client.backend.files.changed(client.folder.resolve("a.txt"))
    val event = waitFor { seen.filterIsInstance<VFilePropertyChangeEvent>().firstOrNull() }
    assertEquals(VirtualFile.PROP_WRITABLE, event.propertyName)
    // The event carries the old and new writability, true then false.
    assertEquals(true to false, event.oldValue to event.newValue)
    // The existing file object is updated in place.
    assertFalse(file.isWritable)
    client.stop()
  }
}
