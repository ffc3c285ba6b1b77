package com.jetbrains.rdclient.actions.cwm.updater

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.DocumentTimestampModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.document.FrontendDocumentHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

/**
 * Service for validating frontend ActionTimestamp models by comparing document versions
 * before and after model updates.
 *
 * This validator:
 * 1. Collects document versions synchronously before model update
 * 2. Validates versions asynchronously after model update
 * 3. Logs error with attachments if any document versions don't match
 *
 * Each attachment contains the path to a mismatched DocumentTimestampModel instance found during traversal,
 * along with its actual and expected versions.
 */
@Service(Service.Level.APP)
@ApiStatus.Internal
class FrontendActionTimestampValidator(private val cs: CoroutineScope) {

  /**
   * Collects document versions from the given model synchronously.
   *
   * @param model The ActionTimestampModel to collect versions from (before update)
   * @param session The client app session for accessing document host
   * @return Map of document IDs to their current versions
   */
  fun buildVersionSnapshot(
    model: ActionTimestampModel,
    session: ClientAppSession
  ): Map<RdDocumentId, RdDocumentVersion> {
    val snapshot = mutableMapOf<RdDocumentId, RdDocumentVersion>()
    val visited = mutableSetOf<ActionTimestampModel>()

    collectDocumentVersions(model, visited, snapshot, session)

    return snapshot
  }

  /**
   * Takes a version snapshot now and validates the model against it in a background coroutine.
   */
  @RequiresReadLock
  fun validateInBackground(frontendId: String, model: ActionTimestampModel, session: ClientAppSession): Job {
    // The snapshot is taken on the calling thread under the read lock, before the coroutine
    // starts, so it records versions as they were before the update; only the comparison runs
    // later.
    val versionSnapshot = buildVersionSnapshot(model, session)
    return cs.launch {
      validateModel(model, versionSnapshot)
    }
  }

  /**
   * Recursively collects all document versions from the model before update.
   */
  private fun collectDocumentVersions(
    obj: ActionTimestampModel,
    visited: MutableSet<ActionTimestampModel>,
    snapshot: MutableMap<RdDocumentId, RdDocumentVersion>,
    session: ClientAppSession
  ) {
    // The visited set stops cycles and shared sub-models from being processed twice; it relies on
    // the models' equals/hashCode, so two equal but distinct instances are treated as one.
    if (!visited.add(obj)) return

    // If this is a DocumentTimestampModel, collect its current version
    if (obj is DocumentTimestampModel) {
      val synchronizer = FrontendDocumentHost.getInstance(session).getSynchronizer(obj.documentId)
      
      if (synchronizer is PatchEngineDocumentSynchronizer) {
        // When a document id appears in several leaves, the last synchronizer version read wins;
        // all reads come from the same synchronizer, so they agree unless it changes
        // mid-traversal.
        snapshot[obj.documentId] = synchronizer.version
      } else {
        logger.run {
          if (isTraceEnabled) {
            trace("Synchronizer not found for document ${obj.documentId.printToString()} (document may not be opened)")
          }
        }
      }
      // DocumentTimestampModel is a leaf node, no need to traverse further
      return
    }

    val clazz = obj::class.java
    traverseFieldModels(clazz, obj, "snapshot collection") { _, fieldModel ->
      collectDocumentVersions(fieldModel, visited, snapshot, session)
    }
  }

  /**
   * Validates all versions in the model against the snapshot and logs detailed error if mismatches found.
   */
  private fun validateModel(
    model: ActionTimestampModel,
    snapshot: Map<RdDocumentId, RdDocumentVersion>
  ) {
    val visited = mutableSetOf<ActionTimestampModel>()
    val violations = mutableListOf<ValidationViolation>()

    traverseAndValidate(model, "", visited, violations, snapshot)

    if (violations.isNotEmpty()) {
      logValidationError(model, violations)
    }
  }

  private fun traverseAndValidate(
    obj: ActionTimestampModel,
    path: String,
    visited: MutableSet<ActionTimestampModel>,
    violations: MutableList<ValidationViolation>,
    snapshot: Map<RdDocumentId, RdDocumentVersion>
  ) {
    if (!visited.add(obj)) return

    // If this is a DocumentTimestampModel, validate its version
    if (obj is DocumentTimestampModel) {
      val expectedVersion = snapshot[obj.documentId]

      // Documents absent from the snapshot (no patch-engine synchronizer at collection time) are
      // skipped, so an unopened document never counts as a mismatch.
      if (expectedVersion != null && expectedVersion != obj.version) {
        violations.add(ValidationViolation(
          path = path,
          documentId = obj.documentId,
          actualVersion = obj.version,
          expectedVersion = expectedVersion
        ))
      }

      // DocumentTimestampModel is a leaf node, no need to traverse further
      return
    }

    val clazz = obj::class.java
    traverseFieldModels(clazz, obj, "validation") { fieldName, fieldModel ->
      val newPath = if (path.isEmpty()) fieldName else "$path.$fieldName"
      traverseAndValidate(fieldModel, newPath, visited, violations, snapshot)
    }
  }

  /**
   * Logs validation error with one attachment per mismatch.
   */
  private fun logValidationError(
    model: ActionTimestampModel,
    violations: List<ValidationViolation>
  ) {
    // A class with no qualified name (such as an anonymous one) falls back to its simple name,
    // then to a fixed label.
    val modelClassName = model::class.qualifiedName ?: model::class.simpleName ?: "Unknown"

    val notification = "ActionTimestamp post-update validation failed. The model $modelClassName" +
                       " contains document timestamp which has been not updated." +
                       " Probably there's no FrontendActionTimestampSoftUpdater for that model." +
                       " The path to all document timestamps are in the exception's attachment"
    
    // Attachments are numbered by position in the violation list, so file names stay unique even
    // when one document id is mismatched at several paths.
    val attachment = violations.mapIndexed { index, violation ->
      val content = buildString {
        appendLine("Path: ${violation.path}")
        appendLine("Document ID: ${violation.documentId.printToString()}")
        appendLine("Actual version: ${violation.actualVersion}")
        appendLine("Expected version: ${violation.expectedVersion}")
      }
      Attachment("document_timestamp_${index}.txt", content)
    }.toTypedArray()

    // The attachments go both on the exception and to the logger, so they stay with whichever of
    // the two a log consumer keeps.
    val exception = RuntimeExceptionWithAttachments(
      notification,
      * attachment,
    )
    logger.error(
      notification,
      exception,
      * attachment,
    )
  }

  /**
   * Invokes [action] for every declared field of [instance] that holds a model or a collection of models.
   */
  private fun traverseFieldModels(
    clazz: Class<*>,
    instance: Any,
    processName: String,
    action: (fieldName: String, model: ActionTimestampModel) -> Unit
  ) {
    // Only fields declared directly on the runtime class are read; fields inherited from
    // superclasses are never visited.
    for (field in clazz.declaredFields) {
      try {
        field.isAccessible = true

        when (val value = field.get(instance)) {
          is ActionTimestampModel -> {
            action(field.name, value)
          }
          is Collection<*> -> {
            // Non-model elements are dropped before indexing, so the index counts models only: a
            // list [a, "x", b] yields "items[0]" and "items[1]" for a and b.
            value.filterIsInstance<ActionTimestampModel>().forEachIndexed { index, fieldModel ->
              action("${field.name}[$index]", fieldModel)
            }
          }
        }
      }
      catch (e: Exception) {
        logger.run {
          if (isTraceEnabled) {
            trace("Could not access field ${field.name} during $processName: ${e.message}")
          }
        }
      }
      finally {
        // Accessibility is reset even when reading the field throws, so the field object is never
        // left accessible after traversal.
        field.isAccessible = false
      }
    }
  }

  /**
   * Versions are typed as Any because they are only printed in attachments and never compared
   * here.
   */
  private data class ValidationViolation(
    val path: String,
    val documentId: RdDocumentId,
    val actualVersion: Any,
    val expectedVersion: Any
  )

  companion object {
    /**
     * Returns the global instance of [FrontendActionTimestampValidator].
     */
    fun getInstance(): FrontendActionTimestampValidator {
      val clazz = FrontendActionTimestampValidator::class.java
      return ApplicationManager.getApplication().getService(clazz)
             ?: throw RuntimeException("Cannot find service ${clazz.name} (classloader=${clazz.classLoader}, client=${ClientId.currentOrNull})")
    }

    /**
     * The logger is looked up on every access rather than stored in the companion object.
     */
    private val logger: Logger
      get() = Logger.getInstance(FrontendActionTimestampValidator::class.java)
  }
}
