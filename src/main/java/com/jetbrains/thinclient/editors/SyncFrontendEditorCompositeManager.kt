/*
 * Routes editors opened from the backend either into one pending synchronous request or into an
 * ordinary openFile call. A caller first registers a request for a file with setSyncRequest. When
 * openFileFromBackend later arrives for that same file, the prepared hint is stored in the request
 * and the request is cleared instead of opening the file. For any other file, or when no request
 * is pending, the file is opened through FileEditorManagerImpl with the hint as openCompositeHint.
 * Only one request is tracked at a time, in a single unsynchronized field.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class SyncFrontendEditorCompositeManager(val project: Project) {
  companion object {
    fun getInstance(project: Project) = project.service<SyncFrontendEditorCompositeManager>()
  }

  /**
   * Holds at most one pending request. Null means every backend open goes straight to openFile,
   * and the shown code clears it only when the matching file arrives.
   */
  private var syncRequest: SyncEditorCompositeRequest? = null

  // Registers the pending editor composite request for the given file, replacing any previous one
  internal fun setSyncRequest(file: VirtualFile): SyncEditorCompositeRequest {
    // A request that is still pending is logged as an error and then replaced, so its file will no
    // longer capture a composite.
    syncRequest?.let { oldRequest ->
      LOG.error("Overriding editor request for ${oldRequest.file} with $file.")
    }

    val ourRequest = SyncEditorCompositeRequest(file)
    syncRequest = ourRequest
    // The caller keeps this object and reads model after openFileFromBackend has filled it.
    return ourRequest
  }

  internal fun openFileFromBackend(
    file: VirtualFile,
    editorsWithProviders: List<FileEditorWithProvider>,
    requestFocus: Boolean,
    selectAsCurrent: Boolean,
    openMode: FileEditorManagerImpl.OpenMode?,
    isSingletonEditorInWindow: Boolean,
    isPinned: Boolean,
    forceFocus: Boolean,
    initialize: (EditorComposite) -> Unit,
  ) {
    LOG.trace { "[file] openFileFromBackend called. file.name=${file.name}"  }

    // The cast throws ClassCastException if the project's manager is not a FileEditorManagerImpl.
    val fileManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

    // The model is built from the editor/provider list supplied by the backend, not looked up from
    // the file.
    val model = fileManager.createPrecomputedCompositeModelByProvidedList(editorsWithProviders)
    val hint = SyncPreloadedEditorCompositeHint(model, initialize)

    val currentRequest = syncRequest
    // For example, with a request pending for A.kt, an arriving A.kt takes the first branch. An
    // arriving B.kt takes the second branch and is opened, while A.kt stays pending.
    when {
      // Only when the pending request's file is this file does the hint go into the request
      // instead of opening; the request's owner is expected to consume the model.
      currentRequest != null && file == currentRequest.file -> {
        // Simply set supply result to the pending request, do not call openFile
        LOG.trace { "[file] openFileFromBackend: request is not null. DO NOT call openFile(...), just put `composite` into `request`." }
        // Because syncRequest is cleared just below, a second arrival for the same file fails the
        // first check and is opened normally.
        assert(currentRequest.model == null) // is double transmission possible?

        currentRequest.model = hint
        // Clearing the request makes it one-shot and lets a later setSyncRequest proceed without
        // the override error.
        syncRequest = null
      }
      currentRequest != null -> {
        // The pending request belongs to another file, so open this one explicitly
        LOG.trace { "[file] openFileFromBackend: currentRequest is not null, but `request.value.first != composite.file`. Call openFile(...). currentRequest.value=${currentRequest.file}, composite.file=$file" }
        fileManager.openFile(file,
                             null,
                             FileEditorOpenOptions(requestFocus = requestFocus, selectAsCurrent = selectAsCurrent, openMode = openMode,
                                                   isSingletonEditorInWindow = isSingletonEditorInWindow, isPinned = isPinned,
                                                   forceFocus = forceFocus, openCompositeHint = hint))
      }
      else -> {
        LOG.trace { "[file] openFileFromBackend: currentRequest is null. Call openFile(...)" }
        // This is the same open call as the branch above; only the trace message differs.
        fileManager.openFile(file,
                             null,
                             FileEditorOpenOptions(requestFocus = requestFocus, selectAsCurrent = selectAsCurrent, openMode = openMode,
                                                   isSingletonEditorInWindow = isSingletonEditorInWindow, isPinned = isPinned,
                                                   forceFocus = forceFocus, openCompositeHint = hint))
      }
    }
  }
}
