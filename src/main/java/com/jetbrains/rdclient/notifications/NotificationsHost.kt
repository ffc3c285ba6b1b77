/*
 * Turns notifications pushed through a NotificationsModel into IDE notifications on the client.
 * Each incoming entry becomes a Notification with an optional link listener and actions. It is
 * recorded by id if it has one, handed to every registered consumer, then shown against a project.
 * Expiry runs both ways: an expiry signal from the model expires the local notification, and a
 * local expiry fires that same signal back, with a reentrancy guard stopping the echo. Listener
 * builds one host per model extension, bound to that extension's lifetime.
 */
package com.jetbrains.rdclient.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.ide.model.notifications.NotificationHyperlink
import com.jetbrains.ide.model.notifications.NotificationModel
import com.jetbrains.ide.model.notifications.NotificationsModel
import com.jetbrains.ide.model.notifications.RdNotificationEntryType
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.actions.base.backendActionPerformed
import com.jetbrains.rdclient.ui.NotificationLinkHandler
import com.jetbrains.rdclient.util.ReentrancyGuard
import javax.swing.event.HyperlinkEvent

class NotificationsHost(
  lifetime: Lifetime,
  private val model: NotificationsModel,
  private val appSession: ClientAppSession
) {
  companion object {
    const val groupNameWithoutPopup: String = "FromBackendWithoutPopup"

    /**
     * Display type NONE means notifications in this group do not pop up, and the group is hidden
     * from the settings page.
     */
    val group: NotificationGroup = NotificationGroup(groupNameWithoutPopup, NotificationDisplayType.NONE, true)
      .apply {
        isHideFromSettings = true
      }

    private val logger = Logger.getInstance(NotificationsHost::class.java)
    /**
     * Shared by every host instance; registerConsumer and showNotification both assert the event
     * dispatch thread before touching it.
     */
    private val consumers = mutableListOf<(Notification) -> Unit>()

    fun convert(type: RdNotificationEntryType): NotificationType = when (type) {
      RdNotificationEntryType.ERROR -> NotificationType.ERROR
      RdNotificationEntryType.WARN -> NotificationType.WARNING
      RdNotificationEntryType.INFO -> NotificationType.INFORMATION
    }

    fun registerConsumer(lifetime: Lifetime, consumer: (Notification) -> Unit) {
      ThreadingAssertions.assertEventDispatchThread()
      // The consumer is tied to the lifetime, so it is dropped when that lifetime terminates.
      consumers.addUnique(lifetime, consumer)
    }
  }

  /**
   * Lets an expiry signal from the model find the shown notification; entries are removed in
   * expireSafely.
   */
  private val idToNotification = mutableMapOf<Int, Notification>()
  private val reentrancyGuard = ReentrancyGuard()

  init {
    model.notification.advise(lifetime) {
      showNotification(it)
    }

    model.notificationExpired.advise(lifetime) { id -> idToNotification[id]?.let { expireSafely(it, id) } }
  }

  private fun tryGetProject(entry: NotificationModel): Project? {
    // Falls back to the first project session when the entry's project has no session; yields null
    // when there are no sessions at all.
    val theProjectSession = appSession.getProjectSession(entry.projectId) ?: appSession.projectSessions.firstOrNull()
    return theProjectSession?.project
  }

  private fun showNotification(entry: NotificationModel) {
    ThreadingAssertions.assertEventDispatchThread()

    // Entries whose title and message are both blank are dropped without a notification.
    if (entry.title.isBlank() && entry.message.isBlank())
      return

    // Popup entries go to the "Rider" group, the others to the silent group above.
    val group = if (entry.showPopup) "Rider" else groupNameWithoutPopup
    val notification = Notification(group, entry.title, entry.message, convert(entry.type))

    // The listener is attached only when the message holds an anchor. On activation, handlers are
    // asked in extension order, and the first one returning true ends the search; clicks are
    // ignored if no project is found.
    if (entry.message.contains("<a href=")) {
      notification.setListener { _, event ->
        if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) return@setListener

        val theProject = tryGetProject(entry) ?: return@setListener

        for (handler in NotificationLinkHandler.EP_NAME.extensionList) {
          if (handler.handleNotificationLink(theProject, event.description, event)) {
            break
          }
        }
      }
    }

    notification.addActions(entry.hyperlinks.map { createAction(it) })

    // Only entries with an id can later be expired from the model side.
    entry.id?.let { id ->
      idToNotification[id] = notification

      notification.whenExpired {
        expireSafely(notification, id)
      }
    }

    // A failing consumer is logged and does not stop the other consumers or the notify call.
    consumers.forEach {
      runCatching {
        it(notification)
      }.getOrLogException(logger)
    }

    notification.notify(tryGetProject(entry))
  }

  private fun expireSafely(notification: Notification, notificationModelId: Int) {
    // expire() triggers whenExpired, and firing notificationExpired can reach this host's own
    // handler, so both paths may re-enter here; the guard returns Unit on re-entry instead of
    // looping. Example: the model expires id 5, so expire() re-enters and is skipped, fire(5)
    // follows, and then 5 is removed.
    reentrancyGuard.executeWithDefaultValueOnReentrancy(Unit) {
      notification.expire()
      model.notificationExpired.fire(notificationModelId)
      idToNotification.remove(notificationModelId)
    }
  }

  /**
   * Links with an action id run that backend action; the others send their link id back through
   * executeHyperlink.
   */
  private fun createAction(link: NotificationHyperlink): AnAction {
    return object: AnAction(link.text) {
      override fun actionPerformed(e: AnActionEvent) {
        val actionId = link.actionId
        if (actionId != null) {
          backendActionPerformed(actionId, e)
        } else {
          model.executeHyperlink.fire(link.id)
        }
      }
    }
  }

  class Listener : RootExtListener<NotificationsModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: NotificationsModel) {
      // The instance is not stored; its subscriptions on the model keep it working for the
      // lifetime.
      NotificationsHost(lifetime, model, session)
    }
  }
}
