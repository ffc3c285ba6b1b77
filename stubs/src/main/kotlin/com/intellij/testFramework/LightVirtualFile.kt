// Stand-in for the host platform's in-memory files: a file with a name and text that lives only in
// memory, in a file system of its own.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.VirtualFileWithAssignedFileType
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Keeps the text only in memory and always encodes it as UTF-8. Closing a stream from
 * getOutputStream decodes the written bytes as the new text and sets the stamp to the given value,
 * or adds one when the given value is negative.
 */
open class LightVirtualFile(private var fileName: String, private val assignedType: FileType?, text: CharSequence) :
  VirtualFile(), VirtualFileWithAssignedFileType {
  constructor() : this("")
  constructor(name: String) : this(name, null, "")
  constructor(name: String, text: CharSequence) : this(name, null, text)

  @Volatile
  var content: CharSequence = text
    private set
  private val created = System.currentTimeMillis()
  private var stamp = 0L

  override fun getName(): String = fileName
  override fun getPath(): String = "/$fileName"
  override fun getFileSystem(): VirtualFileSystem = LightFileSystem
  override fun getParent(): VirtualFile? = null
  override fun getChildren(): Array<VirtualFile> = emptyArray()
  override fun isWritable(): Boolean = true
  override fun isDirectory(): Boolean = false
  override fun isValid(): Boolean = true
  override fun getLength(): Long = contentsToByteArray().size.toLong()
  override fun getTimeStamp(): Long = created
  override fun getModificationStamp(): Long = stamp
  override fun getAssignedFileType(): FileType? = assignedType
  override fun contentsToByteArray(): ByteArray = content.toString().toByteArray(Charsets.UTF_8)
  override fun getInputStream(): InputStream = ByteArrayInputStream(contentsToByteArray())

  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
    object : ByteArrayOutputStream() {
      override fun close() {
        content = toString(Charsets.UTF_8)
        stamp = if (newModificationStamp >= 0) newModificationStamp else stamp + 1
      }
    }

  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {}

  override fun rename(requestor: Any, newName: String) {
    fileName = newName
  }

  private object LightFileSystem : VirtualFileSystem() {
    override fun getProtocol(): String = "mock"
    override fun findFileByPath(path: String): VirtualFile? = null
    override fun refresh(asynchronous: Boolean) {}
    override fun refreshAndFindFileByPath(path: String): VirtualFile? = null
  }
}
