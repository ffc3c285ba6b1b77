// Stand-in for the host platform's notification actions: an action of a notification, run with the
// notification in its data context (Notification.KEY); an expiring one expires the notification first.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class NotificationAction(text: String?) : AnAction(text) {
  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

  override fun actionPerformed(e: AnActionEvent) {
    // Without a notification in the data context this stub returns and does nothing, while the
    // platform's NotificationAction requires one there.
    actionPerformed(e, Notification.KEY.getData(e.dataContext) ?: return)
  }

  companion object {
    @JvmStatic
    fun create(text: String, actionId: String, action: (AnActionEvent, Notification) -> Unit): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) = action(e, notification)
    }

    @JvmStatic
    fun createExpiring(text: String, actionId: String, action: (AnActionEvent, Notification) -> Unit): NotificationAction = create(text, actionId) { e, notification ->
      notification.expire()
      action(e, notification)
    }

    @JvmStatic
    fun createSimpleExpiring(text: String, action: () -> Unit): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        notification.expire()
        action()
      }
    }
  }
}
