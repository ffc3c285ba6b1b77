/*
 * Cuts the guest's wire transport and keeps configuration overrides switched on for a while
 * afterwards, all in one coroutine on the connection flow service's scope. The action shows only
 * in internal mode while the current session is connected.
 */
package com.jetbrains.thinclient.actions.connection

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.split.connection.impl.ConnectionFlowService
import com.intellij.platform.split.connection.impl.config.ConnectionConfiguration
import com.intellij.util.application
import com.jetbrains.rdclient.client.isConnected
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * This action drops the connection and keeps the transport ready timeout at zero for [DELAY_SECONDS] after.
 */
class GuestDropConnectionForShortTimeInternalAction : DumbAwareAction() {
  companion object {
    private const val DELAY_SECONDS = 15

    /**
     * Returns at once and the launched coroutine does the work. Two quick calls therefore run side
     * by side, and the first one to finish turns overrides off for both.
     */
    fun disableConnectionForSpecifiedDuration(duration: Duration) {
      ConnectionFlowService.instance.coroutineScope.launch {
        try {
          ConnectionConfiguration.allowOverrideValues(allow = true)
          ConnectionConfiguration.transportReadyTimeout = Duration.ZERO

          GuestDropConnectionInternalAction.terminateWireTransport()

          // Keep the overridden values for the given duration
          delay(duration)
        } finally {
          // Runs also when the coroutine is cancelled during the delay or when termination throws.
          ConnectionConfiguration.allowOverrideValues(allow = false)
        }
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
    // DELAY_SECONDS of 15 becomes a 15-second Duration.
    disableConnectionForSpecifiedDuration(DELAY_SECONDS.toDuration(DurationUnit.SECONDS))
  }
}
