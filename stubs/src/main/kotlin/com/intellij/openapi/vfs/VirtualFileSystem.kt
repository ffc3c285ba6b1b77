// Stand-in for the host platform's virtual file systems and their manager: the descriptor registers
// each file system under its protocol (extension point "com.intellij.virtualFileSystem", attribute
// "key"); the manager finds them by protocol and tells the VFS_CHANGES listeners about changes.
package com.intellij.openapi.vfs

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.nio.file.Path

abstract class VirtualFileSystem {
  abstract fun getProtocol(): String
  abstract fun findFileByPath(path: String): VirtualFile?
  abstract fun refresh(asynchronous: Boolean)
  abstract fun refreshAndFindFileByPath(path: String): VirtualFile?

  /** The path on this machine's disk of a file of this file system; null for non-local file systems. */
  open fun getNioPath(file: VirtualFile): Path? = null

  val protocol: String @JvmName("protocol") get() = getProtocol()
}

abstract class DeprecatedVirtualFileSystem : VirtualFileSystem() {
  @Volatile
  var isPropagatingEvents: Boolean = false
    private set

  /** From now on, the file system's changes reach the VFS_CHANGES listeners. */
  protected fun startEventPropagation() {
    isPropagatingEvents = true
  }
}

/** Listener of the topic VirtualFileManager.VFS_CHANGES: told before and after each batch of changes. */
interface BulkFileListener {
  fun before(events: List<VFileEvent>) {}
  fun after(events: List<VFileEvent>) {}
}

abstract class VirtualFileManager {
  abstract fun getFileSystem(protocol: String): VirtualFileSystem?
  abstract fun findFileByUrl(url: String): VirtualFile?

  companion object {
    @JvmField
    val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)

    @JvmStatic
    fun getInstance(): VirtualFileManager = service()

    @JvmStatic
    fun constructUrl(protocol: String, path: String): String = "$protocol$SEPARATOR$path"

    @JvmStatic
    fun extractPath(url: String): String = url.substringAfter(SEPARATOR, url)

    @JvmStatic
    fun extractProtocol(url: String): String? = url.substringBefore(SEPARATOR, "").ifEmpty { null }

    private const val SEPARATOR = "://"
  }
}

class VirtualFileManagerImpl : VirtualFileManager() {
  private val fileSystems: Map<String, VirtualFileSystem> by lazy {
    ExtensionsArea.getKeyedExtensions<VirtualFileSystem>("com.intellij.virtualFileSystem") + (LocalFileSystem.PROTOCOL to LocalFileSystem.getInstance())
  }

  override fun getFileSystem(protocol: String): VirtualFileSystem? = fileSystems[protocol]

  override fun findFileByUrl(url: String): VirtualFile? =
    extractProtocol(url)?.let(::getFileSystem)?.findFileByPath(extractPath(url))
}
