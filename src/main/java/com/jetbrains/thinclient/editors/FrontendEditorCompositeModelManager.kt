/*
 * Turns a backend editor composite description into frontend file editors and emits them as one
 * composite model. For each editor model in the awaited composite, a child coroutine looks up the
 * first registered handler that accepts the file and model, creates the editor through it, and
 * attaches the backend editor id. Creation failures are logged and dropped, as are models no
 * handler accepts. The remaining editors get a dumb-aware flag from their provider before the
 * single emit.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.fileEditor.FileEditorManagerKeys
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.fileEditors.AsyncFrontendFileEditorModelHandler
import com.jetbrains.rdclient.fileEditors.FrontendFileEditorModelHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector


internal class FrontendEditorCompositeModelManager(private val editorLifetime: Lifetime, private val session: ClientProjectSession) {

  suspend fun fileEditorWithProviderFlow(providers: Deferred<FileEditorCompositeModel>, file: VirtualFile, flowCollector: FlowCollector<EditorCompositeModel>) {
    // coroutineScope returns only after every child has finished, so each Deferred is completed afterwards
    val editorsWithProviders = coroutineScope {
      providers.await().editors.map { editorWithId ->
        async {
          val model = editorWithId.model
          // An exception from one handler is logged and becomes null, so the other editors in the
          // composite still load.
          runCatching {
            // When no handler accepts the model, the result is null and mapNotNull drops this
            // entry.
            model.findFileEditorProvider(file)?.let { provider ->
              val editorWithProvider = if (provider is AsyncFrontendFileEditorModelHandler) {
                provider.createEditorWithProviderAsync(session, file, editorLifetime, model)
              }
              else {
                // Handlers without an async path create their editor on the EDT, inside a
                // write-intent read action.
                withContext(Dispatchers.EDT) {
                  writeIntentReadAction {
                    provider.createEditorWithProvider(session.project, editorLifetime, file, model)
                  }
                }
              }
              // If the handler returns no editor, no id is attached and the null entry is filtered
              // out below.
              editorWithProvider?.withFileEditorId(editorWithId.id, editorLifetime)
            }
          }.getOrLogException(LOG)
        }
      }
    }.mapNotNull {
      it.getCompleted()
    }

    // Flags are set before the emit, so collectors only ever receive editors that already carry
    // them.
    postProcessFileEditorWithProviderList(editorsWithProviders)

    flowCollector.emit(EditorCompositeModel(editorsWithProviders))
  }

  private fun postProcessFileEditorWithProviderList(editorsWithProviders: List<FileEditorWithProvider>) {
    for (editorWithProvider in editorsWithProviders) {
      editorWithProvider.fileEditor.putUserData(FileEditorManagerKeys.DUMB_AWARE, DumbService.isDumbAware(editorWithProvider.provider))
    }
  }

  private fun FileEditorModel.findFileEditorProvider(file: VirtualFile): FrontendFileEditorModelHandler? {
    // Extensions are tried in order, and the first whose accept returns true is the one used.
    return FrontendFileEditorModelHandler.EP.findFirstSafe { it.accept(session.project, file, this) }
  }

  companion object {
      }
}
