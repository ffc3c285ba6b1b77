/*
 * Deprecated application service kept as a forwarding facade. Each method passes its argument
 * unchanged to the newer service and returns that result, so callers still going through
 * IdeBackend get the same answers as direct callers.
 */
package com.jetbrains.rdclient.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import kotlin.ReplaceWith
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use RdActionsSupport or RdVirtualFilesProvider")
@Service
@ApiStatus.Internal
class AppLevelIdeBackend : LifetimedService() {
  companion object {
    val instance: AppLevelIdeBackend get() = service()
  }

  /**
   * Forwards to RdActionsSupport.getBackendActionId, which returns the input itself when no
   * backend mapping exists.
   */
  @Deprecated("Use RdActionsSupport::getFrontendActionId", ReplaceWith("RdActionsSupport.getInstance().getFrontendActionId(frontendActionId)"))
  @ApiStatus.Internal
  fun getBackendActionId(frontendActionId: String): String = RdActionsSupport.instance.getBackendActionId(frontendActionId)

  /**
   * Returns null when RdVirtualFilesProvider has no file for this document id.
   */
  @Deprecated("Use RdVirtualFilesProvider::findVirtualFile", ReplaceWith("RdVirtualFilesProvider.getInstance().findVirtualFile(documentId)"))
  @ApiStatus.Internal
  fun findVirtualFile(documentId: RdDocumentId): VirtualFile? = RdVirtualFilesProvider.getInstance().findVirtualFile(documentId)

  /**
   * May return null as well, since the nullable result passes through unchanged.
   */
  @Deprecated("Use RdVirtualFilesProvider::tryCreateVirtualFile", ReplaceWith("RdVirtualFilesProvider.getInstance().tryCreateVirtualFile(documentId)"))
  @ApiStatus.Internal
  fun tryCreateVirtualFile(documentId: RdDocumentId): VirtualFile? = RdVirtualFilesProvider.getInstance().tryCreateVirtualFile(documentId)
}
