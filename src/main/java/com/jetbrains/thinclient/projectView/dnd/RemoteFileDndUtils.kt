/*
 * Runs a project-view drag-and-drop action on the backend and acts on its reply. The request
 * starts on the EDT, bound to the pane's lifetime, and the reply is awaited on a background
 * dispatcher. A reply carrying remote files opens a directory chooser that starts loading those
 * files to the client, while an empty reply does nothing.
 */
package com.jetbrains.thinclient.projectView.dnd

import com.intellij.openapi.application.EDT
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndResult
import com.jetbrains.codeWithMe.model.DndEmptyResult
import com.jetbrains.codeWithMe.model.DndFileFromBackendToClientFsResult
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.thinclient.copyPaste.showTargetDirectoryChooserAndStartLoadingRemoteFiles
import com.jetbrains.thinclient.frontendAppSession
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Schedules running the specified [request] on the backend for the given [pane].
 */
fun scheduleRunDndActionOnBackend(request: AbstractRdProjectViewDndAction, pane: ThinClientProjectViewPane) {
  // The work is launched in the frontend session's coroutine scope, so the caller returns at once.
  frontendAppSession.lifetime.coroutineScope.launch(Dispatchers.Default) {
    // The model call is switched onto the EDT, and its task is handed back for awaiting.
    val task = withContext(Dispatchers.EDT) {
      pane.binding.model.dnd.start(pane.createLifetime(), request)
    }

    // Waits for the backend's response to the started task
    val result = suspendCancellableCoroutine<AbstractRdProjectViewDndResult?> { continuation ->
      task.result.change.adviseOnce(pane.model.defineNestedLifetime()) {
        continuation.resume(it.unwrap(), null)
      }
    }

    // A null reply ends the coroutine with no action.
    if (result == null) return@launch

    when (result) {
      is DndFileFromBackendToClientFsResult -> {
        val filesToReceive = result.remoteFiles
        showTargetDirectoryChooserAndStartLoadingRemoteFiles(
          remoteFiles = filesToReceive,
          project = pane.binding.project,
          clientAppSession = frontendAppSession,
        )
      }

      is DndEmptyResult -> {} // do nothing
    }
  }
}
