/*
 * Stores the last target directory the user chose, as an absolute path string in application-level
 * state saved to other.xml, and turns it back into a VirtualFile when asked.
 * rememberNonEmptySelectedDirectory writes into the shared RemoteFileLoaderState.
 * getLastSelectedDirectory reads that value, expands path macros, parses it and looks it up in the
 * VFS.
 */
package com.jetbrains.thinclient.copyPaste

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PathMacroManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.InvalidPathException
import java.nio.file.Paths

@Service(Service.Level.APP)
@State(name = "FrontendRemoteFileLoaderSettings", storages = [Storage("other.xml")])
internal class FrontendRemoteFileLoaderSettings : SimplePersistentStateComponent<RemoteFileLoaderState>(RemoteFileLoaderState()) {
  companion object {
    suspend fun getInstance(): FrontendRemoteFileLoaderSettings = ApplicationManager.getApplication().serviceAsync()
  }

  fun rememberNonEmptySelectedDirectory(virtualFile: VirtualFile?) {
    // A null file, or one with no NIO path, returns early and leaves the earlier stored value in
    // place.
    state.lastSelectedTargetDirectory = virtualFile?.toNioPathOrNull()?.toAbsolutePath()?.toString() ?: return
  }

  fun getLastSelectedDirectory(): VirtualFile? {
    val rememberedPath = state.lastSelectedTargetDirectory
      ?.takeIf { it.isNotBlank() }
      ?: return null
    val expandedMacroPath = PathMacroManager.getInstance(ApplicationManager.getApplication()).expandPath(rememberedPath)
    val path = try {
      Paths.get(expandedMacroPath)
    }
    catch (exception: InvalidPathException) {
      thisLogger().warn("Unable to parse remembered path: $rememberedPath", exception)
      return null
    }
    // With refresh false, only files the VFS already knows are found, so a missing directory
    // yields null.
    return VfsUtil.findFile(path, false)
  }
}
