/*
 * Resolves the backend composite model for an open requested by the frontend. It awaits the
 * composite id, waits for backendDeferredComposites to add a model under that id, and returns that
 * model with a new lifetime nested in the host's service lifetime. Ending that lifetime cancels
 * the captured scope.
 */
package com.jetbrains.thinclient.editors

import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.threading.coroutines.nextValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel

internal class FrontendFileEditorHostGetBackendEditorProviderFlowAndLifetimePromiseClosure(
  private val requiredCompositeId: Deferred<RdFileEditorCompositeId?>,
  private val host: FrontendFileEditorHost,
  private val scope: CoroutineScope
) : suspend (CoroutineScope) -> FrontendFileEditorHost.PromisedCompositeModel? {

  override suspend fun invoke(coroutineScope: CoroutineScope): FrontendFileEditorHost.PromisedCompositeModel? {
    // A null id is logged as an error and makes the whole call return null.
    val id: RdFileEditorCompositeId = requiredCompositeId.await() ?: run {
      LOG.error("Could not get compositeId for requested opening. Aborting")
      return null
    }
    if (LOG.isTraceEnabled) {
      LOG.trace("[host] Got compositeId=${id.toDebugString()}")
    }

    // Wait until the value for this compositeId is added to `backendDeferredComposites`.
    val model = (host.fileEditorsModel.backendDeferredComposites.nextValue { it is IViewableMap.Event.Add<*, *> && it.key == id }
      as IViewableMap.Event.Add<RdFileEditorCompositeId, DeferredCompositeModel>).newValue

    val lifetime = host.serviceLifetime.createNested().also {
      it.onTermination { scope.cancel() }
    }
    // Only the first terminate from the backend is handled: it ends the nested lifetime and so
    // cancels the scope. The subscription itself lasts as long as serviceLifetime.
    model.terminate.adviseOnce(host.serviceLifetime) {
      if (LOG.isTraceEnabled) {
        LOG.trace("[host] Called termination for frontend requested composite with compositeId=${id.toDebugString()}")
      }
      lifetime.terminate()
    }
    return FrontendFileEditorHost.PromisedCompositeModel(lifetime = lifetime, model = model)
  }
}
