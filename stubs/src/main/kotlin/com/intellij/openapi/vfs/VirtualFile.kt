// Stand-in for the host platform's virtual files: a file of some file system, known by its path,
// whose properties subclasses give through getter functions that callers read as properties.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.UserDataHolderBase
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

abstract class VirtualFile : UserDataHolderBase() {
  abstract fun getName(): String
  abstract fun getPath(): String
  abstract fun getFileSystem(): VirtualFileSystem
  abstract fun getParent(): VirtualFile?
  abstract fun getChildren(): Array<VirtualFile>
  abstract fun isWritable(): Boolean
  abstract fun isDirectory(): Boolean
  abstract fun isValid(): Boolean
  abstract fun getLength(): Long
  abstract fun getTimeStamp(): Long
  abstract fun contentsToByteArray(): ByteArray
  abstract fun getInputStream(): InputStream
  abstract fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream
  abstract fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?)

  open fun getUrl(): String = VirtualFileManager.constructUrl(getFileSystem().getProtocol(), getPath())
  open fun getPresentableUrl(): String = getPath()
  /** The name the UI shows for the file. */
  open fun getPresentableName(): String = getName()
  /**
   * This stub uses the disk time. In the platform, the modification stamp is a counter kept apart
   * from the timestamp.
   */
  open fun getModificationStamp(): Long = getTimeStamp()

  /** The type assigned to the file, else the one its name tells. */
  open fun getFileType(): FileType =
    (this as? VirtualFileWithAssignedFileType)?.getAssignedFileType() ?: FileTypeManager.getInstance().getFileTypeByFileName(getName())

  /**
   * Always throws in this stub, whereas the platform's VirtualFile renames through its file
   * system.
   */
  open fun rename(requestor: Any, newName: String) {
    throw UnsupportedOperationException("rename")
  }

  open fun setBinaryContent(content: ByteArray, newModificationStamp: Long = -1, newTimeStamp: Long = -1) {
    setBinaryContent(content, newModificationStamp, newTimeStamp, this)
  }

  open fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long, requestor: Any?) {
    getOutputStream(requestor, newModificationStamp, newTimeStamp).use { it.write(content) }
  }

  /** Creates an empty file of the name in this folder. */
  open fun createChildData(requestor: Any?, name: String): VirtualFile = throw java.io.IOException("$this cannot hold new files")

  /** The child of this folder with the name; null when there is none. */
  open fun findChild(name: String): VirtualFile? = getChildren().firstOrNull { it.getName() == name }

  /** The file's path on this machine's disk; files of other file systems have none. */
  fun toNioPath(): Path = getFileSystem().getNioPath(this) ?: throw UnsupportedOperationException("$this has no local path")

  // Callers read the getters above as properties.
  val name: String @JvmName("name") get() = getName()
  val path: String @JvmName("path") get() = getPath()
  val url: String @JvmName("url") get() = getUrl()
  val presentableUrl: String @JvmName("presentableUrl") get() = getPresentableUrl()
  val presentableName: String @JvmName("presentableName") get() = getPresentableName()
  val fileSystem: VirtualFileSystem @JvmName("fileSystem") get() = getFileSystem()
  val parent: VirtualFile? @JvmName("parent") get() = getParent()
  val children: Array<VirtualFile> @JvmName("children") get() = getChildren()
  val isWritable: Boolean @JvmName("isWritableProperty") get() = isWritable()
  val isDirectory: Boolean @JvmName("isDirectoryProperty") get() = isDirectory()
  val isValid: Boolean @JvmName("isValidProperty") get() = isValid()
  val length: Long @JvmName("length") get() = getLength()
  val timeStamp: Long @JvmName("timeStamp") get() = getTimeStamp()
  val modificationStamp: Long @JvmName("modificationStamp") get() = getModificationStamp()
  val fileType: FileType @JvmName("fileType") get() = getFileType()
  val inputStream: InputStream @JvmName("inputStream") get() = getInputStream()

  override fun toString() = "VirtualFile: ${getPresentableUrl()}"

  companion object {
    const val PROP_NAME = "name"
    const val PROP_WRITABLE = "writable"
  }
}

/** A file whose type is set by its file system rather than told by its name. */
interface VirtualFileWithAssignedFileType {
  fun getAssignedFileType(): FileType?
}

/** A file whose content can be fetched ahead of its first read. */
interface ContentPreloadable {
  suspend fun preloadContent(forceUpdate: Boolean)
}

/** A file that stands for something without content of its own (a node of a view, say). */
interface VirtualFileWithoutContent
