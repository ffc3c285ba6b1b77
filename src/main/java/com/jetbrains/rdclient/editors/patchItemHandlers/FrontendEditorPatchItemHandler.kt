/*
 * Keeps a client editor synchronizer's version in step with the editor versions carried by
 * patches. Validation compares the synchronizer's current version with the patch's version and
 * rejects the patch on mismatch. Individual items need no work. After rollback, soft rollback or
 * merge operations, the synchronizer's version is reset to the patch's version. Both validation
 * and update find the synchronizer through one helper. It prefers a postponed synchronizer
 * registered for the text control id and falls back to the live editor's synchronizer for the
 * session, logging a warning when either the editor or its synchronizer is absent.
 */
package com.jetbrains.rdclient.editors.patchItemHandlers

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.deferred.postponedSynchronizer
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import com.jetbrains.rdclient.requests.PatchItemOperationType

/**
 * File-level logger shared by every method of the handler, including the warnings from the lookup
 * helper.
 */
private val logger: Logger = Logger.getInstance(FrontendEditorPatchItemHandler::class.java)

class FrontendEditorPatchItemHandler : FrontendRdPatchItemHandler<RdPatchEditorVersion, RdPatchItem> {
  override fun validate(version: RdPatchEditorVersion, context: FrontendRdPatchHandlerContext): Boolean {
    val expectedVersion = version.version
    val actualVersion = getEditorSynchronizer(version, context.session)?.version
    // When no synchronizer can be found, the patch passes validation, so a closed or
    // not-yet-created editor does not block it.
    if (actualVersion == null) return true // nothing to compare against
    if (actualVersion != expectedVersion) {
      logger.error("Not matched versions for ${version.id}, actual: $actualVersion, expected: $expectedVersion")
      return false
    }
    return true
  }

  override fun apply(item: RdPatchItem, context: FrontendRdPatchHandlerContext) = Unit //NOP

  override fun update(version: RdPatchEditorVersion, context: FrontendRdPatchHandlerContext) {
    if (logger.isTraceEnabled)
      logger.trace("Update editor version: ${version.version} for operation ${context.operation}")
    // Only operations that move the state back or merge it rewrite the version; every other
    // operation type leaves the synchronizer's version as it is.
    when (context.operation) {
      is PatchItemOperationType.Rollback, is PatchItemOperationType.SoftRollback, is PatchItemOperationType.Merge ->
        getEditorSynchronizer(version, context.session)?.resetVersion(version.version as RdAbstractEditorVersion)
      else -> {}
    }
  }

  // Lookup order matters: a postponed synchronizer is returned even if a live editor also exists
  // for the id.
  private fun getEditorSynchronizer(version: RdPatchEditorVersion, appSession: ClientAppSession): EditorSynchronizer? {
    getPostponedSynchronizer(version)?.let {
      return it
    }
    val editor = (version.id as TextControlId).toEditorOrNull()
    if (editor == null) {
      logger.warn("There is no editor for ${version.id}")
      return null
    }
    editor.getEditorSynchronizer(appSession)?.let {
      return it
    }
    logger.warn("There is no EditorSynchronizer for ${version.id}")
    return null
  }

  // The safe cast yields null for ids that are not a TextControlId, so the lookup then moves on to
  // the editor path.
  private fun getPostponedSynchronizer(version: RdPatchEditorVersion) = (version.id as? TextControlId)?.let { it.postponedSynchronizer }
}
