/*
 * Turns each permission refusal into a warning notification, all under one group and one title. A
 * refused action is named by its id or by its presentation text. A permission request names the
 * level asked for. An action with limited rights gets a fixed description.
 */
package com.jetbrains.thinclient.services

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsRequestLevel
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

/**
 * Tells a guest what the host did not permit, and what to ask the host for, in notifications.
 */
internal class ThinClientPermissionInteractionManagerImpl : ThinClientPermissionInteractionManager {
  override fun notifyNotPermitted(frontendActionId: String, event: AnActionEvent) {
    notify(event.project, PlatformFrontendSplitBundle.message("permissions.action.not.permitted", frontendActionId))
  }

  override fun notifyNotPermitted(action: AnAction, event: AnActionEvent) {
    // When the template has no text, the class's simple name is used instead, so the message
    // always names something.
    notifyNotPermitted(action.templatePresentation.text ?: action.javaClass.simpleName, event)
  }

  override fun askForPermissions(level: PermissionsRequestLevel, place: String) {
    // No project is passed here. The level name is lowercased and its underscores become spaces,
    // e.g. "A_B" reads "a b".
    notify(null, PlatformFrontendSplitBundle.message("permissions.ask.host", level.name.lowercase().replace('_', ' ')))
  }

  override fun decorateActionPresentation(presentation: Presentation, place: String) {
    // Replaces any description the action had, whatever the place.
    presentation.description = PlatformFrontendSplitBundle.message("permissions.action.limited")
  }

  private fun notify(project: Project?, text: String) {
    Notification(GROUP, PlatformFrontendSplitBundle.message("permissions.notification.title"), text, NotificationType.WARNING).notify(project)
  }

  companion object {
    const val GROUP: String = "ThinClientPermissions"
  }
}
