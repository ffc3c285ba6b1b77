/*
 * Mirrors the backend's dumb mode on the frontend. perform resolves the project and passes the
 * item's enabled flag to a project-level service, whose state flow feeds a coroutine started in
 * the service scope. A true value enters dumb mode through DumbService and holds it until the next
 * value arrives, while a false value only logs.
 */
package com.jetbrains.rdclient.dumbMode

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdToggleDumbMode
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

private val logger = logger<FrontendToggleDumbModeHandler>()

class FrontendToggleDumbModeHandler : FrontendRdPatchItemPerformOnlyHandler<RdPatchItemVersion, RdToggleDumbMode> {
  override fun perform(item: RdToggleDumbMode, context: FrontendRdPatchHandlerContext) {
    val project = item.projectId.toProject()
    FrontendDumbModeService.getInstance(project)
      .changeDumbMode(item.enabled)
  }

  @Service(Service.Level.PROJECT)
  class FrontendDumbModeService(val project: Project, cs: CoroutineScope) {
    /**
     * Starts false, so nothing runs until the backend sends true. A state flow drops a value equal
     * to the current one, so sending true twice keeps a single dumb mode task.
     */
    private val enabledFlow = MutableStateFlow(false)

    init {
      cs.launch {
        enabledFlow.collectLatest { enabled ->
          if (!enabled) {
            logger.trace { "DumbMode disabled from backend" }
            return@collectLatest
          }
          logger.trace { "DumbMode enabled from backend" }
          // Stays in dumb mode until the next value cancels this block
          DumbService.getInstance(project).runInDumbMode("ThinClient dumb mode synced from Host dumb mode") {
            logger.trace { "Awaiting cancellation of dumb mode task..." }
            awaitCancellation()
          }
        }
      }
    }

    companion object {
      fun getInstance(project: Project): FrontendDumbModeService = project.service()
    }

    fun changeDumbMode(enabled: Boolean) { // non-blocking
      // tryEmit on a MutableStateFlow always succeeds and returns at once. A change from true to
      // false makes collectLatest cancel the waiting block, which ends dumb mode.
      enabledFlow.tryEmit(enabled)
    }
  }
}
