/*
 * Awaits the backend composite, then starts one async job per editor model in backend order, each
 * carrying an any-modality context element so that EDT work inside it is not held back by a modal
 * dialog.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// Starts loading one editor per backend editor model once the providers are known
internal class FrontendEditorCompositeModelManagerFileEditorWithProviderFlowEditorsWithProvidersClosure(
  private val providers: Deferred<FileEditorCompositeModel>,
  private val manager: FrontendEditorCompositeModelManager,
  private val file: VirtualFile
) : suspend CoroutineScope.() -> List<Deferred<FileEditorWithProvider>> {
  /**
   * Only launches the jobs and returns their Deferreds unawaited; the caller must await them to
   * get the editors.
   */
  override suspend fun invoke(scope: CoroutineScope): List<Deferred<FileEditorWithProvider>> =
    (providers.await().editors).map { editorWithId ->
      scope.async(ModalityState.any().asContextElement(),
                  block = FrontendEditorCompositeModelManagerFileEditorWithProviderFlowEditorsWithProvidersClosure1x1x1(editorWithId, manager, file))
    }
}
