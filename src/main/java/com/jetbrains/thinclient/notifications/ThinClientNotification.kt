/*
 * Notification with an optional backend id and timestamp; getTimestamp returns the supplied
 * timestamp and falls back to the base value when it is null.
 */
package com.jetbrains.thinclient.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

internal class ThinClientNotification(
  groupId: String,
  title: String,
  content: String,
  type: NotificationType,
  val backendId: Int?,
  private val timestamp: Long?,
) : Notification(groupId, title, content, type) {

  override fun getTimestamp(): Long {
    return timestamp ?: super.getTimestamp()
  }
}
