/*
 * Binds a split-component view model to a Swing component, keeping one component per place id and
 * model uid pair. On a cache miss it resolves the project, makes a child coroutine scope under the
 * project's parent scope service, and has SplitComponentProvider build the component in that
 * scope. A coroutine in the same scope waits for the dispose notification for that id, then drops
 * the cache entry and cancels the scope.
 */
package com.jetbrains.thinclient.ui

import com.intellij.openapi.components.service
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.split.SplitComponentId
import com.intellij.ui.split.SplitComponentProvider
import com.jetbrains.ide.model.uiautomation.BeSplitComponentControl
import com.jetbrains.rd.platform.codeWithMe.rpc.SplitComponentApi
import com.jetbrains.rd.platform.toProjectOrNull
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

class SplitComponentViewControl : ViewBinder<BeSplitComponentControl> {
  /**
   * Shared by all bind calls; an entry stays until its dispose notification arrives.
   */
  private val cache = ConcurrentHashMap<SplitComponentIdWithPlace, JComponent>()

  override fun bind(viewModel: BeSplitComponentControl, lifetime: Lifetime): JComponent {
    val placeId = viewModel.placeId
    val modelUid = viewModel.modelUid

    val splitComponentIdWithPlace = SplitComponentIdWithPlace(placeId, modelUid)

    cache[splitComponentIdWithPlace]?.let {
      return it
    }

    val project = viewModel.projectId.toProjectOrNull()
    if (project == null) {
      LOG.warn("Project (${viewModel.projectId}) is not found for split component $splitComponentIdWithPlace")
      // The empty Wrapper is not cached, so a later bind with the same ids tries again.
      return Wrapper()
    }

    val cs = project.service<SplitComponentsParentCoroutineScope>().cs.childScope("SplitComponent")

    val jComponent = SplitComponentProvider.createComponent(
      project,
      cs,
      placeId,
      modelUid
    )
    cache[splitComponentIdWithPlace] = jComponent

    // Drop the cached component and cancel its scope once the component is disposed
    cs.launch {
      try {
        SplitComponentApi.getInstance().subscribeOnDispose(
          SplitComponentId(placeId, modelUid),
        ).await()
      } finally {
        // Runs whether the await completes, throws or is cancelled.
        cache.remove(splitComponentIdWithPlace)
        cs.cancel()
      }
    }

    return jComponent
  }

  internal data class SplitComponentIdWithPlace(val placeId: String, val modelUid: Int)
}
