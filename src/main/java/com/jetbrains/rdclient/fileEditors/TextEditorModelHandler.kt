/*
 * Turns a frontend FileEditorModel into an editor paired with its provider, and handles only
 * TextFileEditorModel. The synchronous path looks up the existing EditorImpl by its id and wraps
 * it with a FrontendTextEditorProvider built from the model's provider. The async path gets the
 * text control host and takes the deferred text model and document for the id. It then checks that
 * the document belongs to the requested file, and builds a FrontendPsiAwareTextEditorProvider
 * bound to the postponed synchronizer's text control lifetime.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.TextFileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.editors.toEditor
import com.jetbrains.rdclient.editors.deferred.postponedSynchronizer
import kotlinx.coroutines.coroutineScope

class TextEditorModelHandler : AsyncFrontendFileEditorModelHandler {
  /**
   * Both create methods cast the model to TextFileEditorModel without a check, so they expect this
   * test to have passed first.
   */
  override fun accept(project: Project, file: VirtualFile, model: FileEditorModel): Boolean =
    model is TextFileEditorModel

  override fun createEditorWithProvider(
    project: Project,
    lifetime: Lifetime,
    file: VirtualFile,
    model: FileEditorModel
  ): FileEditorWithProvider {
    val editorId = (model as TextFileEditorModel).editorId
    val editor = editorId.toEditor() as EditorImpl
    val textEditorProvider = FrontendTextEditorProvider(model.provider)
    return FileEditorWithProvider(FrontendTextFileEditor(editor, file, textEditorProvider), textEditorProvider)
  }

  override suspend fun createEditorWithProviderAsync(
    session: ClientProjectSession,
    file: VirtualFile,
    editorLifetime: Lifetime,
    model: FileEditorModel
  ): FileEditorWithProvider? = coroutineScope {
    val editorId = (model as TextFileEditorModel).editorId
    val host = (session.appSession as ComponentManagerEx).getServiceAsync(FrontendTextControlHost::class.java)

    // Throws if the host holds no deferred model for this id.
    val (editorModel, document) = host.getTextModelDeferred(editorId)!!

    val fileDocumentManager = (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(FileDocumentManager::class.java)
    // The file lookup runs under a read action and may yield null when the document has no backing
    // file.
    val documentFile = readAction {
      fileDocumentManager.getFile(document)
    }
    // A mismatch is only logged; the editor is still built on the host's document.
    if (file != documentFile) {
      LOG.warn("Document mismatch for file: ${file.url} and ${documentFile?.url}")
    }

    // the provider lives as long as the text control of the postponed synchronizer
    val postponedSynchronizer = editorId.postponedSynchronizer!!
    val lifetime = postponedSynchronizer.textControlLifetime
    val provider = FrontendPsiAwareTextEditorProvider(editorId, editorModel, host, lifetime)
    // The editor's coroutines run in the scope of editorLifetime, while the provider lives on the
    // synchronizer's lifetime.
    FileEditorWithProvider(provider.createFileEditor(session.project, file, document, editorLifetime.coroutineScope), provider)
  }

  companion object {
    private val LOG: Logger = logger<TextEditorModelHandler>()
  }
}
