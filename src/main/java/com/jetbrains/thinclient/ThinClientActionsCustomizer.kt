/*
 * Adjusts the registered actions through the runtime registrar. CloseAllProjects and CloseProject
 * are replaced by thin-client versions that keep the existing presentation, and a fixed list of
 * action ids is unregistered.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer
import com.intellij.openapi.actionSystem.impl.DynamicActionConfigurationCustomizer
import com.jetbrains.rdclient.actions.replaceActionCopyPresentation

internal class ThinClientActionsCustomizer : ActionConfigurationCustomizer.LightCustomizeStrategy, DynamicActionConfigurationCustomizer {
  override suspend fun customize(actionRegistrar: ActionRuntimeRegistrar) {
    replaceActionCopyPresentation("CloseAllProjects", ThinClientCloseAllProject(), actionRegistrar)
    replaceActionCopyPresentation("CloseProject", ThinClientCloseProject(), actionRegistrar)
    unregisterFailingActions(actionRegistrar)
  }

  override fun unregisterActions(actionManager: ActionManager) {
    // Only the registrar path in customize is supported; any call to this dynamic unregister hook
    // fails.
    throw UnsupportedOperationException()
  }

  /**
   * Removes five actions by id. If an id is later registered again elsewhere, it reappears.
   */
  private fun unregisterFailingActions(actionRegistrar: ActionRuntimeRegistrar) {
    actionRegistrar.unregisterAction("InsertLiveTemplate")
    actionRegistrar.unregisterAction("SurroundWithLiveTemplate")

    actionRegistrar.unregisterAction("Move")

    actionRegistrar.unregisterAction("InvertBoolean")
    actionRegistrar.unregisterAction("ShowFilePath")
  }
}
