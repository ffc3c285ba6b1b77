// Stand-in for the host platform's switch of how undo behaves on a remote-development client: the
// client's service says whether undo runs speculatively (here first, the backend following), and a
// registry flag turns on the debugging of the client's undo.
package com.intellij.ide.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry

abstract class UndoRemoteBehaviorService {
  protected abstract val isSpeculativeUndoEnabled: Boolean

  companion object {
    fun isSpeculativeUndoEnabled(): Boolean = service<UndoRemoteBehaviorService>().isSpeculativeUndoEnabled

    fun debugExperimentalFrontendUndo(): Boolean = Registry.`is`("undo.frontend.debug", false)
  }
}
