/*
 * Builds editor composites for protocol-backed files in four ways: requested by the backend or by
 * the frontend, each either deferred or synchronous. Backend-requested builders get a preloaded
 * hint that already carries a model and call its init. The frontend-requested deferred builder
 * returns a composite at once, with a model that resolves later from the host, and binds it after
 * the composite is shown. Each builder gives the composite a child coroutine scope of the window
 * owner's scope. The sync frontend builder blocks on the backend, then hands the hint it receives
 * to the backend-requested sync builder.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.EditorWithProviderComposite
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.coroutines.childScope
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.fileEditors.FrontendFileEditorCreationListener
import com.jetbrains.rdclient.protocol.IPermittedModalities
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal fun openBackendRequestedCompositeDeferred(
  project: Project,
  window: EditorWindow,
  file: VirtualFile,
  hint: FrontendPreloadedEditorCompositeHint
): EditorComposite {
  // The cast throws for any other file type, which differs from the frontend deferred builder;
  // after it, file is smart-cast so fileId is reachable.
  file as IProtocolVirtualFile
  val host = FrontendFileEditorHost.getInstance(project.frontendProjectSession)

  LOG.trace { "[file] createComposite: Synchronously creating editor by composite hint" }

  // As a child of the window owner's scope, this scope and the composite's jobs are cancelled when
  // the owner's scope is cancelled.
  val compositeCoroutineScope = window.owner.coroutineScope.childScope("EditorComposite(file=${file.fileId})")

  val composite = EditorWithProviderComposite(
    file,
    hint.model,
    project,
    compositeCoroutineScope
  )

  val publisher = project.messageBus.syncPublisher(FrontendFileEditorCreationListener.TOPIC)
  // Besides the hint's composite id, listeners receive a stack trace captured here that shows
  // where the composite was created.
  publisher.onNewCompositeCreated(project.frontendProjectSession, file, hint.compositeId, Throwable().stackTraceToString(), composite)

  // Disposing the composite removes the hint's composite id from the host.
  Disposer.register(composite) {
    host.removeComposite(hint.compositeId)
  }

  // hint.init waits until the composite has been shown; if the scope is cancelled first, init
  // never runs.
  compositeCoroutineScope.launch {
    composite.shownDeferred.await()
    hint.init(composite)
  }

  // initDeferred completes right away, even though hint.init may still be pending.
  composite.initDeferred.complete(Unit)
  return composite
}

internal fun openFrontendRequestedCompositeDeferred(
  project: Project,
  window: EditorWindow,
  file: VirtualFile
): EditorComposite? {
  // Non-protocol files yield null here instead of throwing.
  if (file !is IProtocolVirtualFile) {
    return null
  }

  val host = FrontendFileEditorHost.getInstance(project.frontendProjectSession)
  IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()

  val compositeCoroutineScope = window.owner.coroutineScope.childScope("EditorComposite(file=${file.fileId})")
  
  // The id may come back null; then the listener publication and the model binding below both end
  // early.
  val compositeIdDeferred = compositeCoroutineScope.async {
    host.getCompositeIdOrReopen(file)
  }
  
  val deferredModel = host.getBackendEditorProviderFlowAndLifetimePromise(compositeIdDeferred, compositeCoroutineScope)
  // The composite is built from a model derived from the deferred backend result, so it can exist
  // before the backend answers.
  val model = host.getCompositeModelFromDeferredModel(deferredModel, file, window)
  val currentComposite = EditorWithProviderComposite(file, model, project, compositeCoroutineScope)

  compositeCoroutineScope.launch {
    val compositeId = compositeIdDeferred.await() ?: return@launch
    project.messageBus.syncPublisher(FrontendFileEditorCreationListener.TOPIC)
      .onNewCompositeCreated(project.frontendProjectSession, file, compositeId, Throwable().stackTraceToString(), currentComposite)
  }

  Disposer.register(currentComposite) {
    // The deferred itself is passed because the id may not be known yet at disposal time.
    host.removeComposite(compositeIdDeferred)
  }
  
  // Once the composite is shown, bind it to the model received from the backend
  compositeCoroutineScope.launch {
    currentComposite.shownDeferred.await()
    val model = deferredModel.await() ?: return@launch
    val (lifetime, deferredCompositeModel) = model
    // The three awaits run in order, and a null model or id ends the job without binding.
    val compositeId = compositeIdDeferred.await() ?: return@launch
    val compositeModel = deferredCompositeModel.toDeferred(lifetime).await()
    host.bindCompositeModel(lifetime, compositeId, compositeModel, currentComposite)
  }
  
  currentComposite.initDeferred.complete(Unit)
  return currentComposite
}

internal fun openBackendRequestedCompositeSync(
  project: Project,
  window: EditorWindow,
  file: VirtualFile,
  hint: SyncPreloadedEditorCompositeHint
): EditorComposite {
  file as IProtocolVirtualFile
  val compositeCoroutineScope = window.owner.coroutineScope.childScope("EditorComposite(file=${file.fileId})")
  val composite = EditorWithProviderComposite(
    file,
    hint.model,
    project,
    compositeCoroutineScope
  )

  // init runs before the return and does not wait for shownDeferred; nothing here completes
  // initDeferred, publishes to listeners or registers removal from the host.
  hint.init(composite)
  return composite
}

internal fun openFrontendRequestedCompositeSync(
  project: Project,
  window: EditorWindow,
  file: VirtualFile
): EditorComposite? {
  file as IProtocolVirtualFile
  val host = FrontendFileEditorHost.getInstance(project.frontendProjectSession)
  val fileManager = FileEditorManager.getInstance(project)

  LOG.warn("Synchronously waiting for editor for $file")
  LOG.trace { "[file] createComposite: Synchronously waiting for editor (start)" }

  // The request is registered before the blocking backend call; its model is read after that call,
  // and a null model counts as failure.
  val ourRequest = SyncFrontendEditorCompositeManager.getInstance(project)
    .setSyncRequest(file)

  // Blocks until the backend gives a composite id; null means no editor, so null is returned.
  val compositeId = host.requestCompositeFromBackendSync(file.fileId, project)
  if (compositeId == null) {
    LOG.trace { "[file] createComposite: Synchronously waiting for editor (finish with failure)). compositeId=null" }
    return null
  }

  LOG.trace { "[file] createComposite: Synchronously waiting for editor (finish with success)). compositeId=$compositeId" }

  val asyncHint = ourRequest.model
  if (asyncHint == null) {
    LOG.error("Failed to fulfill sync editor request for ${file.fileId}.")
    return null
  }

  // This check runs only when assertions are enabled; it expects the sync wait to have made this
  // file the current one.
  assert(fileManager.currentFile == file) { "File mismatch after sync wait: expected: $file, actual: ${fileManager.currentFile}" }

  return openBackendRequestedCompositeSync(
    project,
    window,
    file,
    asyncHint
  )
}

fun closeEditorComposite(project: Project, composite: EditorComposite) {
  val fileManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl
  // The search stops at the first window whose composite for the file is this exact instance; if
  // no window matches, nothing is closed.
  for (splitters in fileManager.allSplitters) {
    for (window in splitters.windows()) {
      if (window.getComposite(composite.file) == composite) {
        fileManager.closeFile(composite.file, window)
        return
      }
    }
  }
}
