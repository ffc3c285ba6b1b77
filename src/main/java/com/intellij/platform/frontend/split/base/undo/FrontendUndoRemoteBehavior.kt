package com.intellij.platform.frontend.split.base.undo

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.jetbrains.thinclient.undo.SpeculativeUndoServiceImpl

/**
 * How undo behaves on this client. Speculative undo stays off until a session starts on a backend
 * that can follow it (SpeculativeUndoServiceImpl.canEnableSpeculativeUndo); while it is off, an undo
 * is recorded as it runs and sent to the backend (PatchEngineUndoRedo).
 */
class FrontendUndoRemoteBehavior : UndoRemoteBehaviorService() {
  /**
   * Volatile, so a value set by enableIfAllowed is seen by readers on other threads.
   */
  @Volatile
  private var enabled = false

  override val isSpeculativeUndoEnabled: Boolean get() = enabled

  fun enableIfAllowed() {
    // Uses the application's service (no project). Calling it again can turn speculative undo back
    // off when it is no longer allowed.
    enabled = (SpeculativeUndoService.getService(null) as SpeculativeUndoServiceImpl).canEnableSpeculativeUndo()
  }
}
