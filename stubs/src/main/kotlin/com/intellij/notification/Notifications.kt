// Stand-in for the host platform's notifications: a notification told to the host goes to the
// subscribers of the Notifications topic (the host's notification list) and stays there until it
// expires; groups come from the descriptor or are created by code.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.event.HyperlinkEvent

enum class NotificationType { INFORMATION, WARNING, ERROR }

enum class NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }

/** Hears the links clicked in a notification's text. */
fun interface NotificationListener {
  fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent)
}

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  private val createdAt = System.currentTimeMillis()
  private val expirationActions = CopyOnWriteArrayList<Runnable>()

  val actions: MutableList<AnAction> = CopyOnWriteArrayList()
  private var hyperlinkListener: NotificationListener? = null
  private var notificationIcon: Icon? = null
  private var suggestionType = false
  private var importantSuggestion = false
  private var suppressShowingPopup = false
  private var toolWindow: String? = null
  var isImportant: Boolean = false

  @Volatile
  var isExpired: Boolean = false
    private set

  open fun getTimestamp(): Long = createdAt

  fun setListener(listener: NotificationListener): Notification = apply { hyperlinkListener = listener }
  fun setIcon(icon: Icon?): Notification = apply { notificationIcon = icon }
  fun setSuggestionType(value: Boolean): Notification = apply { suggestionType = value }
  fun setImportantSuggestion(value: Boolean): Notification = apply { importantSuggestion = value }
  fun setSuppressShowingPopup(value: Boolean): Notification = apply { suppressShowingPopup = value }
  fun setToolWindowId(id: String?): Notification = apply { toolWindow = id }
  fun addActions(actions: Collection<AnAction>): Notification = apply { this.actions.addAll(actions) }
  fun addAction(action: AnAction): Notification = apply { actions.add(action) }

  private var kindId: String? = null

  /** Tells apart notifications of one kind, for the user's settings of them. */
  val displayId: String? get() = kindId

  fun setDisplayId(id: String): Notification = apply { kindId = id }

  /** The action runs once, when the notification expires. */
  fun whenExpired(action: Runnable): Notification = apply { expirationActions.add(action) }

  fun expire() {
    if (isExpired) return
    isExpired = true
    expirationActions.forEach { it.run() }
  }

  fun notify(project: Project?) = Notifications.Bus.notify(this, project)

  override fun toString() = "[$groupId] $type $title: $content"

  companion object {
    /** The notification whose action runs, in the action's data context. */
    @JvmField
    val KEY: com.intellij.openapi.actionSystem.DataKey<Notification> = com.intellij.openapi.actionSystem.DataKey.create("Notification")
  }
}

/** The host's notification list hears each notification told. */
interface Notifications {
  fun notify(notification: Notification)

  companion object {
    @JvmField
    val TOPIC = Topic(Notifications::class.java)

    /** The group of the host's own system messages. */
    @JvmField
    val SYSTEM_MESSAGES_GROUP_ID: String = "System Messages"
  }

  object Bus {
    @JvmStatic
    @JvmOverloads
    fun notify(notification: Notification, project: Project? = null) {
      // This stub ignores the project and publishes at once on the application bus, on the
      // caller's thread; the platform publishes on the project's bus when one is open, and from
      // the UI thread.
      ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).notify(notification)
    }
  }
}

class NotificationGroup(val displayId: String, val displayType: NotificationDisplayType, val isLogByDefault: Boolean) {
  var isHideFromSettings: Boolean = false

  init {
    groups[displayId] = this
  }

  companion object {
    private val groups = ConcurrentHashMap<String, NotificationGroup>()

    /** Registers a group of the id under the title, unless one is there; answers the id. */
    @JvmStatic
    fun createIdWithTitle(displayId: String, title: String): String {
      if (!groups.containsKey(displayId)) NotificationGroup(displayId, NotificationDisplayType.BALLOON, true)
      return displayId
    }

    @JvmStatic
    fun findRegisteredGroup(displayId: String): NotificationGroup? = groups[displayId]
  }
}
