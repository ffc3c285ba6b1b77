package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * A special type of extension point for handling specific [FileEditorModel]s requiring the async initialization of the [FileEditorWithProvider].
 *
 * It is the duty of a handler to create a [FileEditorWithProvider].
 */
interface AsyncFrontendFileEditorModelHandler : FrontendFileEditorModelHandler {
  /**
   * Suspending variant of createEditorWithProvider that also receives the client session; unlike
   * the synchronous method, it may return null.
   */
  suspend fun createEditorWithProviderAsync(
          session: ClientProjectSession,
          file: VirtualFile,
          editorLifetime: Lifetime,
          model: FileEditorModel
  ): FileEditorWithProvider?
}
