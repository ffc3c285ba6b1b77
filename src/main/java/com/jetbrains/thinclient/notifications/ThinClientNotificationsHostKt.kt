/*
 * Converts protocol enum values one-to-one into the IDE's notification enums, which are used when
 * building notifications and registering groups.
 */
@file:JvmName("ThinClientNotificationsHostKt")

package com.jetbrains.thinclient.notifications

import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationType
import com.jetbrains.codeWithMe.model.RdNotificationDisplayType
import com.jetbrains.ide.model.notifications.RdNotificationEntryType

/**
 * The when has no else branch, so adding a value to the protocol enum breaks compilation here
 * until it is mapped. Note that WARN maps to WARNING and INFO maps to INFORMATION.
 */
internal fun RdNotificationEntryType.toType(): NotificationType {
  return when (this) {
    RdNotificationEntryType.ERROR -> NotificationType.ERROR
    RdNotificationEntryType.WARN -> NotificationType.WARNING
    RdNotificationEntryType.INFO -> NotificationType.INFORMATION
  }
}

/**
 * Each display type maps to the IDE constant of the same name, for example STICKY_BALLOON to
 * STICKY_BALLOON.
 */
internal fun RdNotificationDisplayType.toDisplayType(): NotificationDisplayType {
  return when (this) {
    RdNotificationDisplayType.NONE -> NotificationDisplayType.NONE
    RdNotificationDisplayType.BALLOON -> NotificationDisplayType.BALLOON
    RdNotificationDisplayType.STICKY_BALLOON -> NotificationDisplayType.STICKY_BALLOON
    RdNotificationDisplayType.TOOL_WINDOW -> NotificationDisplayType.TOOL_WINDOW
  }
}
