package com.jetbrains.thinclient.editors

import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

// Flow body that turns a promised composite model into editor composite models for the collector.
internal class FrontendFileEditorHostGetCompositeModelFromDeferredModelClosure(
  private val deferred: Deferred<FrontendFileEditorHost.PromisedCompositeModel?>,
  private val host: FrontendFileEditorHost,
  private val file: VirtualFile,
  private val window: EditorWindow,
) : suspend (FlowCollector<EditorCompositeModel>) -> Unit {
  override suspend fun invoke(collector: FlowCollector<EditorCompositeModel>) {
    // A null result means the backend gave no model for this file.
    when (val result = deferred.await()) {
      null -> {
        // Nothing to display: emit an empty model.
        collector.emit(EditorCompositeModel(emptyList()))

        // The file can't be shown, so close it.
        val fileEditorManager = FileEditorManagerEx.getInstanceExAsync(host.session.project)
        // Closing a file changes editor windows, so it runs on the EDT, after the empty model has
        // been emitted so the collector is not left waiting.
        withContext(Dispatchers.EDT) {
          fileEditorManager.closeFile(file, window)
        }
      }
      else -> {
        // Let the manager feed the collector from the deferred model.
        val (lifetime, model) = result
        // The model lifetime bounds both the deferred and the manager, so ending it stops delivery
        // of further models.
        val promisedCompositeModel = model.toDeferred(lifetime)

        FrontendEditorCompositeModelManager(lifetime, host.session).run {
          fileEditorWithProviderFlow(promisedCompositeModel, file, collector)
        }
      }
    }
  }
}
