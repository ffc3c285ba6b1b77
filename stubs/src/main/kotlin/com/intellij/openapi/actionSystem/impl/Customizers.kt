// Stand-in for the host platform's action customizers, run when the action manager starts.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar

interface ActionConfigurationCustomizer {
  interface LightCustomizeStrategy : ActionConfigurationCustomizer {
    suspend fun customize(actionRegistrar: ActionRuntimeRegistrar)
  }
}

interface DynamicActionConfigurationCustomizer {
  fun unregisterActions(actionManager: ActionManager)
}
