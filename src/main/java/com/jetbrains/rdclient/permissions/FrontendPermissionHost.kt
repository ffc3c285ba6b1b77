/*
 * Provides a service whose defaults allow every frontend action: no action has access
 * requirements, any requirements count as satisfied, and not-permitted notifications do nothing.
 * Subclasses override these hooks, and createAccessRequirements turns a protocol requirements
 * model into AccessRequirements through the overridable createAccessLevel.
 */
package com.jetbrains.rdclient.permissions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.jetbrains.rd.actions.AccessLevelMarker
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.AccessLevelModel
import com.jetbrains.rd.ide.model.AccessRequirementsModel
import com.jetbrains.rd.ide.model.ListedAccessRequirementsModel
import com.jetbrains.rd.ide.model.OwnerAccessRequirementsModel
import com.jetbrains.rd.platform.util.idea.LifetimedService

open class FrontendPermissionHost : LifetimedService() {
  companion object {
    fun getInstance(): FrontendPermissionHost = service<FrontendPermissionHost>()
  }

  protected open fun createAccessLevel(model: AccessLevelModel) : AccessLevelMarker? = null

  open fun getAccessRequirements(frontendActionId: String) : AccessRequirements? = null

  open fun areSatisfied(requirements: AccessRequirements) : Boolean = true

  open fun notifyNotPermitted(frontendActionId: String, event: AnActionEvent) {}
  open fun notifyNotPermitted(action: AnAction, event: AnActionEvent) {}

  /**
   * Listed models keep only the levels that createAccessLevel turns into a marker, so with the
   * base version, which returns null, the list is empty; any other model type gives null.
   */
  fun createAccessRequirements(model: AccessRequirementsModel) : AccessRequirements? = when (model) {
    is ListedAccessRequirementsModel -> AccessRequirements.Listed(model.levels.mapNotNull { createAccessLevel(it) })
    is OwnerAccessRequirementsModel -> AccessRequirements.Owner
    else -> null
  }
}
