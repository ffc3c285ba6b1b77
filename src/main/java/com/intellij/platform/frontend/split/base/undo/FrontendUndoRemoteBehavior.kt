package com.intellij.platform.frontend.split.base.undo

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.util.registry.Registry

/**
 * How undo behaves on this client. Speculative undo stays off until a session starts and the
 * registry key `rdclient.speculative.undo` allows it; while it is off, an undo is recorded as it
 * runs and sent to the backend (PatchEngineUndoRedo).
 */
class FrontendUndoRemoteBehavior : UndoRemoteBehaviorService() {
  @Volatile
  private var enabled = false

  override val isSpeculativeUndoEnabled: Boolean get() = enabled

  fun enableIfAllowed() {
    enabled = Registry.`is`("rdclient.speculative.undo")
  }
}
