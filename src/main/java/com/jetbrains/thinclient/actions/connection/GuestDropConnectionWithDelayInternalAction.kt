/*
 * Schedules a transport drop after a pause. The action passes a five-second Duration to the
 * companion function, which launches a coroutine on the connection flow service's scope; the
 * coroutine waits and then calls the shared termination routine.
 */
package com.jetbrains.thinclient.actions.connection

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.split.connection.impl.ConnectionFlowService
import com.intellij.util.application
import com.jetbrains.rdclient.client.isConnected
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class GuestDropConnectionWithDelayInternalAction : DumbAwareAction() {
  companion object {
    private const val DELAY_SECONDS = 5

    /**
     * Returns immediately, and each call schedules its own independent drop.
     */
    @ApiStatus.Internal
    fun dropConnectionWithDelay(delay: Duration) {
      val coroutineScope = ConnectionFlowService.instance.coroutineScope
      // Runs on the EDT with any modality, so the drop is not held back while a modal dialog is
      // open.
      coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        // Suspends without blocking the EDT, and cancelling the scope during the wait skips the
        // termination.
        delay(delay)
        GuestDropConnectionInternalAction.terminateWireTransport()
      }
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = application.isInternal && ClientSessionsUtil.getCurrentSession(application).isConnected.value
  }

  override fun actionPerformed(e: AnActionEvent) {
    dropConnectionWithDelay(DELAY_SECONDS.toDuration(DurationUnit.SECONDS))
  }
}
