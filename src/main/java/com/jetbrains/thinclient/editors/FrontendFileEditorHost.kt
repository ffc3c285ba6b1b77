package com.jetbrains.thinclient.editors

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

internal val LOG = logger<FrontendFileEditorHost>()

/**
 * A non-blocking wrapper of [DeferredCompositeModel.model]: the result is completed
 * with the first model received within [lifetime].
 */
@RequiresBackgroundThread
fun DeferredCompositeModel.toDeferred(lifetime: Lifetime): Deferred<FileEditorCompositeModel> {
  val deferred = CompletableDeferred<FileEditorCompositeModel>()

  // Completes with the first model only; if the lifetime ends before one arrives, the deferred is
  // never completed, so awaiting it would hang.
  model.adviseOnce(lifetime) { compositeModel -> deferred.complete(compositeModel) }

  return deferred
}

fun FileEditorWithProvider.withFileEditorId(
  fileEditorId: RdFileEditorId,
  editorLifetime: Lifetime,
): FileEditorWithProvider {
  LOG.trace { "withFileEditorId: $fileEditorId for $fileEditor" }
  // The id stays attached until the editor lifetime ends, then is cleared so a terminated editor
  // keeps no stale id.
  FrontendFileEditorHost.setFileEditorId(fileEditor, fileEditorId)
  editorLifetime.onTermination {
    LOG.trace { "withFileEditorId: reset for $fileEditor" }
    FrontendFileEditorHost.setFileEditorId(fileEditor, null)
  }
  // Returns the same instance so the call can be chained where the editor is built.
  return this
}
