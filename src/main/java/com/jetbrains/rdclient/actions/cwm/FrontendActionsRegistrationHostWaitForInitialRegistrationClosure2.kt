package com.jetbrains.rdclient.actions.cwm

/**
 * Waiting block that returns immediately.
 */
internal class FrontendActionsRegistrationHostWaitForInitialRegistrationClosure2 : suspend () -> Unit {
  /**
   * Completes at once without waiting.
   */
  override suspend fun invoke() {
  }
}
