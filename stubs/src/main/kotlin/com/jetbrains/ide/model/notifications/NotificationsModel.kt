// Stand-in for the protocol model of the backend's notifications: the backend fires each one, either
// side tells when one expires, and a clicked link goes back to the backend.
package com.jetbrains.ide.model.notifications

import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Signal

enum class RdNotificationEntryType { ERROR, WARN, INFO }

data class NotificationHyperlink(val id: Int, val text: String, val actionId: String?)

data class NotificationModel(
  val projectId: RdProjectId,
  val title: String,
  val message: String,
  val type: RdNotificationEntryType,
  val showPopup: Boolean,
  val hyperlinks: List<NotificationHyperlink>,
  val id: Int?,
)

class NotificationsModel {
  val notification = Signal<NotificationModel>()
  val notificationExpired = Signal<Int>()
  val executeHyperlink = Signal<Int>()
}
