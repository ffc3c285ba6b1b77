// Stand-in for the protocol model of the backend's notifications in their full form: the groups the
// backend registers and its notifications by id; either side may expire one.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.notifications.RdNotificationEntryType
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class RdNotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }

data class RdNotificationGroupModel(
  val id: String,
  val displayType: RdNotificationDisplayType,
  val isLogBeDefault: Boolean,
  val toolwindowId: String?,
  val title: String?,
  val hideFromSettings: Boolean,
)

/** A link clicked in a notification's text. */
data class HyperLinkEvent(val url: String?, val description: String?)

class NewNotificationModel(
  val notificationGroupId: String,
  val title: String,
  val message: String,
  val type: RdNotificationEntryType,
  val projectId: RdProjectId?,
  val timestamp: Long? = null,
  val isImportant: Boolean = false,
  val isSuggestionType: Boolean = false,
  val isImportantSuggestion: Boolean = false,
  val icon: IconModel? = null,
  val actions: List<ActionRegistrationModel> = emptyList(),
  val suppressShowingPopup: Boolean = false,
  val toolwindowId: String? = null,
) {
  val isExpired = Property(false)
  val messageHyperlinkActivated = Signal<HyperLinkEvent>()
}

class NewNotificationsModel {
  val notificationsGroups = ViewableMap<String, RdNotificationGroupModel>()
  val notifications = ViewableMap<Int, NewNotificationModel>()
}
