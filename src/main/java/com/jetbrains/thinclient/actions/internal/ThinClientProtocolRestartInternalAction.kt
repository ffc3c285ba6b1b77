package com.jetbrains.thinclient.actions.internal

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.util.application
import com.jetbrains.thinclient.getFrontendAppSessionOrNull

/**
 * An internal helper action for requesting a restart via protocol; available only with a frontend session.
 */
abstract class ThinClientProtocolRestartInternalAction : ThinClientRestartInternalAction() {
  override fun update(e: AnActionEvent) {
    // Besides internal mode, a live frontend session is required, since the subclasses send their
    // request over that session's protocol.
    e.presentation.isEnabledAndVisible = application.isInternal && getFrontendAppSessionOrNull() != null
  }
}
