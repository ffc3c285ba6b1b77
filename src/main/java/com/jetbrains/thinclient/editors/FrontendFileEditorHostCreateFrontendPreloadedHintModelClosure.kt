/*
 * Feeds editor composite models into a flow collector for a file whose backend model arrives later
 * through a deferred. Each call builds a new FrontendEditorCompositeModelManager from the
 * composite model lifetime and the host's session, and lets its fileEditorWithProviderFlow emit
 * into the given collector.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.FlowCollector

internal class FrontendFileEditorHostCreateFrontendPreloadedHintModelClosure(
  private val compositeModelLifetime: Lifetime,
  private val host: FrontendFileEditorHost,
  private val deferredModel: Deferred<FileEditorCompositeModel>,
  private val file: VirtualFile
) : suspend (FlowCollector<EditorCompositeModel>) -> Unit {

  override suspend fun invoke(flowCollector: FlowCollector<EditorCompositeModel>) {
    val frontendEditorCompositeModelManager = FrontendEditorCompositeModelManager(compositeModelLifetime, host.session)
    frontendEditorCompositeModelManager.fileEditorWithProviderFlow(deferredModel, file, flowCollector)
  }
}
