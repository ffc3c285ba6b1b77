package com.jetbrains.thinclient.editors

import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

// Removes the composite once its id is known; does nothing if no id arrives.
internal class FrontendFileEditorHostRemoveCompositeClosure2(
  private val compositeIdDeferred: Deferred<RdFileEditorCompositeId?>,
  private val host: FrontendFileEditorHost,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A null id means there is no composite to remove, so this returns without touching the host.
    val id = compositeIdDeferred.await() ?: return
    host.removeComposite(id)
  }
}
