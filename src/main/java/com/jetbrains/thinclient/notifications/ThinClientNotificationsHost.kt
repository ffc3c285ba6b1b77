/*
 * Mirrors notifications from a remote protocol model into local IDE notifications. When
 * constructed, the host watches the model's group set: added groups are registered in the
 * notifications configuration and removed groups are dropped. It also views the notification map,
 * turning each entry into a local notification shown in the matching open project, or with no
 * project. Expiry flows both ways: a model-side expired flag expires the local notification and
 * removes the entry, and a local expiry sets the flag and removes the entry only when
 * doSendExpirationEvents allows it.
 */
package com.jetbrains.thinclient.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.impl.NotificationsConfigurationImpl
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Ref
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.model.HyperLinkEvent
import com.jetbrains.codeWithMe.model.NewNotificationModel
import com.jetbrains.codeWithMe.model.NewNotificationsModel
import com.jetbrains.codeWithMe.model.RdNotificationGroupModel
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import javax.swing.event.HyperlinkEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class ThinClientNotificationsHost(lifetime: Lifetime, private val notificationsModel: NewNotificationsModel) {
  private fun createNotification(id: Int, model: NewNotificationModel, project: Project?): Notification {
    // This must run on the EDT, and the assertion fails anywhere else.
    ThreadingAssertions.assertEventDispatchThread()

    val type = model.type.toType()

    val notification = ThinClientNotification(model.notificationGroupId, model.title, model.message, type, id, model.timestamp).apply {
      isImportant = model.isImportant
      setSuggestionType(model.isSuggestionType)
      setImportantSuggestion(model.isImportantSuggestion)

      // The icon is resolved only when a project was found, so a notification without a project
      // gets a null icon.
      val icon = model.icon.takeIf { project != null }?.fromModel()
      setIcon(icon)

      // Actions that ActionProvider cannot resolve come back as null and are dropped, and the
      // remaining ones are still added.
      val actions = model.actions.mapNotNull { it.toAction() }
      addActions(actions)
      setSuppressShowingPopup(model.suppressShowingPopup)
      setToolWindowId(model.toolwindowId)

      // Held in a Ref so it can be dropped once the notification expires
      val listener = Ref<((HyperlinkEvent) -> Unit)?>({ event ->
        if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
          // Only ACTIVATED link events reach the model signal, carrying the URL as a string (null
          // when there is none) and the description.
          model.messageHyperlinkActivated.fire(HyperLinkEvent(event.url?.toString(), event.description))
        }
      })
      setListener { _, hyperlinkEvent ->
        listener.get()?.invoke(hyperlinkEvent)
      }

      whenExpired {
        listener.set(null)
      }
    }
    return notification
  }

  init {
    // On Add, the group is registered only if its id is unknown; on any other change, its id is
    // removed from the configuration.
    notificationsModel.notificationsGroups.adviseAddRemove(lifetime) { addRemove, _, groupModel ->
      if (addRemove == AddRemove.Add) {
        ensureGroupIsRegistered(groupModel)
      }
      else {
        NotificationsConfigurationImpl.remove(groupModel.id)
      }
    }

    notificationsModel.notifications.view(lifetime) { notificationLifetime, id, notification ->
      val rdProjectId = notification.projectId
      // The project is matched by rd project id; if no open project matches, project stays null
      // and the notification is shown without one.
      val project = ProjectManager.getInstance().openProjects.firstOrNull { it.rdProjectId == rdProjectId }
      val idea = createNotification(id, notification, project)

      idea.whenExpired {
        // Only push the expiry back to the model when the notification has no project, or its
        // project is still open and its service scope is active; during project close the flag is
        // left alone, and so is the model entry, so that the backend keeps the notification.
        if (doSendExpirationEvents(rdProjectId, project)) {
          notification.isExpired.set(true)
          notificationsModel.notifications.remove(id)
        }
      }
      // A model-side expiry expires the local notification too; whenExpired then runs and, when it
      // reports the expiry back, removes the same id again.
      notification.isExpired.advise(notificationLifetime) { if (it) {
        idea.expire()
        notificationsModel.notifications.remove(id)
      }}

      // The notification is shown only after both expiry hooks are attached, so an expiry from
      // either side is handled.
      idea.notify(project)
    }
  }

  /**
   * Ids that are already registered are left untouched, so an existing registration keeps its
   * settings. For a new id, the optional title is attached and hideFromSettings is applied if the
   * group can be found.
   */
  private fun ensureGroupIsRegistered(model: RdNotificationGroupModel) {
    val registeredGroup = NotificationsConfigurationImpl.getInstanceImpl()
    if (!registeredGroup.isRegistered(model.id)) {
      registeredGroup.register(model.id, model.displayType.toDisplayType(), model.isLogBeDefault, false, model.toolwindowId)
      if (model.title != null) {
        NotificationGroup.createIdWithTitle(model.id, model.title!!)
      }
      NotificationGroup.findRegisteredGroup(model.id)?.isHideFromSettings = model.hideFromSettings
    }
  }

  private fun ActionRegistrationModel.toAction(): AnAction? {
    return ActionProvider.getAction(this)
  }

  /**
   * The result decides whether a local expiry is reported to the model. A null projectId gives
   * true. A project that is still not open, or is disposed, gives false. Otherwise the result is
   * true only while that project's ScopeHolder scope is active.
   */
  private fun doSendExpirationEvents(projectId: RdProjectId?, project: Project?): Boolean {
    if (projectId == null) return true
    var currentProject = project
    if (currentProject == null) {
      currentProject = ProjectManager.getInstance().openProjects.firstOrNull { it.rdProjectId == projectId } ?: return false
    }
    // isDisposed is checked first, so && skips the service lookup on a disposed project.
    return !currentProject.isDisposed && currentProject.service<ScopeHolder>().scope.isActive
  }

  class Listener : RootExtListener<NewNotificationsModel> {
    /**
     * Each created extension gets its own host, and its subscriptions end with the given lifetime.
     */
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: NewNotificationsModel) {
      ThinClientNotificationsHost(lifetime, model)
    }
  }

  // Project service whose scope stays active while the project is alive
  @Service(Service.Level.PROJECT)
  private class ScopeHolder(val scope: CoroutineScope)
}
