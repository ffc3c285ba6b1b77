/*
 * Registers a virtual file system under the cwm protocol whose lookups, refreshes and content
 * reads all delegate to ThinClientVirtualFileManager, so this class holds no file state itself;
 * getInstance finds it again through VirtualFileManager by the same protocol.
 */
package com.jetbrains.thinclient.fs

import com.intellij.openapi.vfs.DeprecatedVirtualFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.rd.ide.model.RdFileId
import java.io.InputStream

/**
 * Exposes [ThinClientVirtualFile]s as [VirtualFile]s.
 */
class ThinClientVirtualFileSystem : DeprecatedVirtualFileSystem() {
  init {
    startEventPropagation()
  }

  override fun getProtocol(): String = PROTOCOL

  /**
   * Resolved on first use, not during construction.
   */
  private val manager: ThinClientVirtualFileManager by lazy { ThinClientVirtualFileManager.getInstance() }

  override fun findFileByPath(path: String): com.intellij.openapi.vfs.VirtualFile? {
    return manager.findFileByPathSync(path)
  }

  /**
   * asynchronous is ignored: manager.refresh() runs the same way for both values.
   */
  override fun refresh(asynchronous: Boolean) {
    manager.refresh()
  }

  override fun refreshAndFindFileByPath(path: String): com.intellij.openapi.vfs.VirtualFile? {
    refresh(false)
    return findFileByPath(path)
  }

  fun getInputStream(fileId: RdFileId): InputStream {
    return manager.getInputStream(fileId)
  }

  suspend fun requestFileContentAsync(fileId: RdFileId, forceUpdate: Boolean, forceVfsRefresh: Boolean) {
    return manager.requestFileContentAsync(fileId, forceUpdate, forceVfsRefresh)
  }

  companion object {
    const val PROTOCOL = "cwm"
    fun getInstance(): ThinClientVirtualFileSystem {
      // The cast fails if no ThinClientVirtualFileSystem is registered under PROTOCOL.
      return VirtualFileManager.getInstance().getFileSystem(PROTOCOL) as ThinClientVirtualFileSystem
    }
  }
}
