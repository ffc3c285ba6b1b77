/*
 * Supplies icons for thin-client virtual files by asking the remote file model, and returns null
 * for other files so that other providers handle them. While a deferred request runs, the last
 * icon computed for the same file and flags is shown as a placeholder. When the remote call
 * returns, the converted icon is cached for later requests. A cancelled request is logged and
 * rethrown, while any other failure is logged as an error and yields a null icon.
 */
package com.jetbrains.thinclient.services

import com.intellij.ide.FileIconProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.LastComputedIconCache
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.DeferredIconImpl
import com.intellij.ui.IconDeferrer
import com.jetbrains.codeWithMe.model.RdFileIconParams
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.thinclient.fs.ThinClientVirtualFile
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import java.util.concurrent.CancellationException
import javax.swing.Icon

class ProtocolVirtualFileIconProvider : FileIconProvider {
  override fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon? {
    if (file !is ThinClientVirtualFile) return null
    
    val lastIcon = LastComputedIconCache.get(file, flags).let { 
      // If the cached icon is itself deferred, its currently painted icon becomes the placeholder,
      // so deferred icons are not nested.
      if (it is DeferredIconImpl<*>) it.currentlyPaintedIcon() else it 
    }

    return IconDeferrer.getInstance()
      .deferAsync(lastIcon, RdFileIconParams(project?.getRdProjectId(), file.fileId, flags)) { params ->
      try {
        
        val model = ThinClientVirtualFileManager.getInstance().vfsModel
        val result = model.getFileIcon.startSuspending(params)
        val icon = result?.fromModel()
        
        LastComputedIconCache.put(file, icon, flags)
        
        icon
      } catch (ce: CancellationException) {
        Logger.getInstance(ProtocolVirtualFileIconProvider::class.java).warn("Icon fetching canceled for $file", ce)
        // Rethrowing lets the cancellation reach the deferrer instead of being turned into a null
        // icon.
        throw ce
      } catch (ex: Exception) {
        Logger.getInstance(ProtocolVirtualFileIconProvider::class.java).error("Error loading icon for $file", ex)
        null
      }
    }
  }
}
