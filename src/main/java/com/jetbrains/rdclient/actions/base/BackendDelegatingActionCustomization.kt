/*
 * Default customization hooks consulted by findCustomization and strategy selection: availability
 * by file type, an optional call strategy, and backend execution.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rdclient.actions.ActionCallStrategy
import org.jetbrains.annotations.ApiStatus

open class BackendDelegatingActionCustomization : FrontendActionUpdateTrait {
  open val fileTypes: Set<FileType>? = null

  open fun isAvailable(dataContext: DataContext, fileType: FileType?): Boolean {
    // A null fileTypes set accepts every file type, including null; otherwise the type must be in
    // the set.
    return fileTypes?.contains(fileType) ?: true
  }

  open fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy? {
    // Returning null lets getStrategy fall through to ActionCallPolicy.
    return null
  }

  /**
   * Performs the action with the given [frontendActionId] on the backend.
   */
  @Deprecated(message="Do not use override this method, backend customization should be done in backend or in the other way")
  @ApiStatus.Internal
  open fun executeBackend(e: AnActionEvent, frontendActionId: String) {
    backendActionPerformed(frontendActionId, e)
  }
}
