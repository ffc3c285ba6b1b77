/*
 * Binds a frontend editor composite to its backend composite model once that model is ready. It
 * takes the finished model from the deferred, logs the composite id and file name when trace
 * logging is on, and passes the lifetime, id, model and composite to the host's
 * bindCompositeModel.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class FrontendFileEditorHostCreateFrontendPreloadedHintInternalHintClosure1x1(
  private val deferredModel: Deferred<FileEditorCompositeModel>,
  private val host: FrontendFileEditorHost,
  private val compositeModelLifetime: Lifetime,
  private val compositeId: RdFileEditorCompositeId,
  private val composite: EditorComposite,
  private val file: VirtualFile
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(coroutineScope: CoroutineScope) {
    // getCompleted does not suspend. It throws IllegalStateException if the deferred has not
    // finished, so this must run only after deferredModel completes.
    val model = deferredModel.getCompleted()
    if (LOG.isTraceEnabled) {
      LOG.trace(
        "[file] openComposite\$openFileFromBackendDeferred: " + "call bindCompositeAsync(compositeId=${compositeId.toDebugString()}, " + "composite=FrontendEditorComposite(file=${file.name}))"
      )
    }
    host.bindCompositeModel(compositeModelLifetime, compositeId, model, composite)
  }
}
