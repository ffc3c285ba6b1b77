/*
 * Declares the UI hooks for telling a guest that an action is not permitted, requesting more
 * permissions and marking action presentations. Callers use the companion functions, which return
 * immediately unless the process is a guest and otherwise look up the registered implementation as
 * a service and forward the call unchanged.
 */
package com.jetbrains.thinclient.services

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.components.service
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsRequestLevel
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
interface ThinClientPermissionInteractionManager {

  fun notifyNotPermitted(frontendActionId: String, event: AnActionEvent)
  /**
   * Overload for callers holding the action object rather than its frontend id.
   */
  fun notifyNotPermitted(action: AnAction, event: AnActionEvent)

  fun askForPermissions(level: PermissionsRequestLevel, place: String)

  fun decorateActionPresentation(presentation: Presentation, place: String)

  companion object {
    // The guest check comes before the service lookup, so non-guest processes never resolve an
    // implementation.
    fun notifyNotPermitted(frontendActionId: String, event: AnActionEvent) {
      if (!FrontendProcessInfo.isGuest()) return
      service<ThinClientPermissionInteractionManager>().notifyNotPermitted(frontendActionId, event)
    }

    fun notifyNotPermitted(action: AnAction, event: AnActionEvent) {
      if (!FrontendProcessInfo.isGuest()) return
      service<ThinClientPermissionInteractionManager>().notifyNotPermitted(action, event)
    }

    fun askForPermissions(level: PermissionsRequestLevel, place: String) {
      if (!FrontendProcessInfo.isGuest()) return
      service<ThinClientPermissionInteractionManager>().askForPermissions(level, place)
    }

    fun decorateActionPresentation(presentation: Presentation, place: String) {
      if (!FrontendProcessInfo.isGuest()) return
      service<ThinClientPermissionInteractionManager>().decorateActionPresentation(presentation, place)
    }
  }
}
