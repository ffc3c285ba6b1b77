/*
 * Applies patch-engine operations to documents on the frontend. For each patch, validate checks
 * the expected document version, and update resets the synchronizer's version or advances its last
 * known version. Apply then replays, reverses or only logs each document change, depending on the
 * operation type. All three first look up the document's patch-engine synchronizer. They skip
 * documents that were recently closed, have no such synchronizer, or carry a unique id that
 * differs from the expected one. Rollback records each reverted change in the rebase session, and
 * Redo asks that session to replay a change against the current text and version.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ThreeState
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.editor.reverse
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdResetDocumentChange
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import com.jetbrains.rdclient.requests.PatchItemOperationType

class FrontendPatchDocumentItemHandler : FrontendRdPatchItemHandler<RdPatchDocumentVersion, RdDocumentChangeBase> {
  override fun validate(version: RdPatchDocumentVersion, context: FrontendRdPatchHandlerContext): Boolean {
    // With no synchronizer there is nothing to compare, so the item passes validation.
    val synchronizer = getDocumentSynchronizer(version.id as RdDocumentId, context.session) ?: return true

    // Only a definite unique-id mismatch skips the check; UNSURE, when the setting is off or no id
    // is present, still compares versions.
    if (isCurrentUniqueIdExpected(synchronizer, version.uniqueId) == ThreeState.NO) return true

    // A version mismatch fails validation and is logged as an error.
    if (synchronizer.version != version.version) {
      logger.error("Not matched versions for ${version.id} documentId, actual: ${synchronizer.version}, expected: ${version.version}")
      return false
    }

    return true
  }

  override fun update(version: RdPatchDocumentVersion, context: FrontendRdPatchHandlerContext) {
    if (logger.isTraceEnabled) {
      logger.trace("Update document version: ${version.id} to ${version.version} with operation type ${context.operation}")
    }

    val synchronizer = getDocumentSynchronizer(version.id as RdDocumentId, context.session) ?: return

    if (isCurrentUniqueIdExpected(synchronizer, version.uniqueId) == ThreeState.NO) return

    // Rollbacks reset the synchronizer to the patch's version and performs record it as the last
    // known version; any other operation, such as Redo, leaves the version alone.
    when (context.operation) {
      is PatchItemOperationType.SoftRollback, is PatchItemOperationType.Rollback -> {
        // The cast throws if the patch carries a version of a different type.
        synchronizer.resetVersion(version.version as AbstractDocumentVersion)
      }
      is PatchItemOperationType.Perform, is PatchItemOperationType.SoftPerform -> {
        synchronizer.updateLastKnownVersion(version.version)
      }

      else -> {}
    }
  }

  override fun apply(item: RdDocumentChangeBase, context: FrontendRdPatchHandlerContext) {
    val operation = context.operation

    if (logger.isTraceEnabled) {
      logger.trace("Apply document step: ${item.printToString()} with operation type $operation")
    }

    val synchronizer = getDocumentSynchronizer(item.documentId, context.session)
    if (synchronizer == null) {
      if (logger.isTraceEnabled) {
        logger.trace("Document synchronizer not found for ${item.documentId}: can not apply change: ${item.printToString()}")
      }

      return
    }

    if (isCurrentUniqueIdExpected(synchronizer, item.uniqueId) == ThreeState.NO) return

    // SoftRollback touches neither the text nor the change log.
    if (operation is PatchItemOperationType.SoftRollback) {
      return
    }

    // Soft operations only update the change log and never edit the text; SoftRedo logs the item
    // as a write, while SoftPerform logs it as a non-write and also advances the last known
    // version.
    if (operation is PatchItemOperationType.SoftRedo) {
      synchronizer.updateDocumentLog(item, isWrite = true)
      return
    }

    if (operation is PatchItemOperationType.SoftPerform) {
      synchronizer.updateDocumentLog(item, isWrite = false)
      synchronizer.updateLastKnownVersion(item.newVersion)
      return
    }

    // Chooses the change to apply: the inverse for Rollback, a replayed copy for Redo, and the
    // item itself for any other operation.
    val change = when (operation) {
      PatchItemOperationType.Rollback -> {
        when (item) {
          is RdResetDocumentChange -> {
            RdResetDocumentChange(item.text, item.documentId, item.oldVersion, item.newVersion, item.uniqueId)
          }
          is RdDocumentChange -> item.reverse()
          else -> throw IllegalStateException("${item.javaClass} is not supported for revert operation")
        }
      }
      PatchItemOperationType.Redo -> {
        when (item) {
          is RdResetDocumentChange -> {
            item
          }
          is RdDocumentChange -> {
            // The rebase session rebuilds the item against the current text and synchronizer
            // version and returns the change to apply.
            val replayRequest = context.rebaseSession.replay(synchronizer.document.text, item, synchronizer.version)
            // An offset, move offset or old length of -1 marks a change that cannot be replayed.
            // It is logged and apply returns early, so no version update and no recording happen.
            if (replayRequest.offset == -1 || replayRequest.moveOffset == -1 || replayRequest.oldDocumentLength == -1) {
              logger.warn("Can't redo change for ${item.documentId.toDebugString()}: ${item.printToString()}")
              return
            }
            // The replayed change must start from the document's current length; this check runs
            // only with JVM assertions enabled.
            assert(synchronizer.document.textLength == replayRequest.oldDocumentLength) {
              "Document length ${synchronizer.document.textLength} does not match with expected change length ${replayRequest.oldDocumentLength}"
            }
            replayRequest
          }
          else -> {
            throw IllegalStateException("${item.javaClass} is not supported for redo operation")
          }
        }
      }
      else -> item
    }

    // Rollback and Redo send the transformed change, while the version update and recording below
    // use the original item.
    synchronizer.receiveDocumentChange(change, isRedo = operation is PatchItemOperationType.Redo)

    when (operation) {
      is PatchItemOperationType.Perform -> {
        // Only Perform advances the last known version here, to the item's new version.
        synchronizer.updateLastKnownVersion(item.newVersion)
      }
      else -> {}
    }

    if (operation == PatchItemOperationType.Rollback) {
      // The original change is recorded, not its reverse, so the rebase session holds what was
      // undone.
      context.rebaseSession.record(item)
    }

    if (logger.isTraceEnabled) {
      logger.trace("Change ${change.printToString()} from operation type $operation was applied. New document length: ${synchronizer.document.textLength}")
    }
  }

  /**
   * Returns null for recently closed documents, which is an expected race with patches still in
   * flight, and for synchronizers of any other type, so callers skip the item.
   */
  private fun getDocumentSynchronizer(id: RdDocumentId, session: ClientAppSession): PatchEngineDocumentSynchronizer? {
    val documentHost = FrontendDocumentHost.getInstance(session)

    if (documentHost.isRecentlyClosed(id)) {
      if (logger.isTraceEnabled) {
        logger.trace("Do not promote document version for a recently closed document (it is an expected race case); document: ${id}")
      }

      return null
    }

    val synchronizer = documentHost.getSynchronizer(id)
    if (synchronizer !is PatchEngineDocumentSynchronizer) return null

    return synchronizer
  }

  /**
   * Returns UNSURE when the registry flag is off or the synchronizer has no unique id, YES when
   * the ids match, and NO otherwise. A null expected id against a set unique id therefore gives
   * NO, and callers skip the item.
   */
  private fun isCurrentUniqueIdExpected(synchronizer: PatchEngineDocumentSynchronizer, expectedId: String?): ThreeState {
    if (!Registry.`is`("rd.client.patch.engine.enable.unique.document.id")) {
      return ThreeState.UNSURE
    }

    val uniqueId = synchronizer.uniqueId
    if (uniqueId == null) {
      logger.warn("Document ${synchronizer.documentId} has no unique id")

      return ThreeState.UNSURE
    }

    return if (uniqueId == expectedId) ThreeState.YES else ThreeState.NO
  }
}
