/*
 * Checks that notifications stay in step between the backend's NewNotificationsModel and the
 * frontend. A backend entry shows as a ThinClientNotification in the Backend group. Expiring it on
 * either side expires it on the other and removes the entry. An entry for a project that is not
 * open here is still shown, but its expiry is not reported back. Removing a group from the model
 * unregisters it. Shown notifications are caught on the application message bus, and the model is
 * read through a protocol extension.
 */
package com.jetbrains.thinclient.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.notification.impl.NotificationsConfigurationImpl
import com.jetbrains.codeWithMe.model.NewNotificationModel
import com.jetbrains.codeWithMe.model.NewNotificationsModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.ide.model.notifications.RdNotificationEntryType
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class ThinClientNotificationsHostTest {
  /**
   * The listener may add from whichever thread publishes while the test thread polls, hence the
   * copy-on-write list. The connection is disposed together with the application.
   */
  private fun TestClient.shownNotifications() = CopyOnWriteArrayList<Notification>().also { shown ->
    client.app.messageBus.connect(client.app).subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        shown.add(notification)
      }
    })
  }

  /**
   * Creates the extension if the protocol has none yet, so the test and the client share one
   * model.
   */
  private val TestClient.model get() = backend.protocol.getOrCreateExtension(NewNotificationsModel::class, ::NewNotificationsModel)

  @Test
  fun `a backend notification is shown in its registered group, and expiring it here tells the backend, unless its project is not open`() {
    val client = TestClient()
    // Subscribed before any notification is sent, so none can go unseen.
    val shown = client.shownNotifications()
    client.project()
    val id = client.onEdt { client.backend.services.notify(RdNotificationEntryType.WARN, "Build", "The build failed") }
    val notification = waitFor { shown.singleOrNull() } as ThinClientNotification
    // The WARN entry type becomes WARNING, and backendId ties the shown notification to its model
    // entry.
    assertEquals(listOf("Backend", "Build", "The build failed", NotificationType.WARNING, id),
                 listOf(notification.groupId, notification.title, notification.content, notification.type, notification.backendId))
    assertTrue(NotificationsConfigurationImpl.getInstanceImpl().isRegistered("Backend"))

    // Read before expiring, because expiring removes the entry from the map.
    val backendNotification = client.model.notifications.getValue(id)
    client.onEdt { notification.expire() }
    assertTrue(backendNotification.isExpired.value)
    assertFalse(client.model.notifications.containsKey(id))

    // A notification of a project that is not open here expires unheard: the backend keeps it.
    client.onEdt { client.model.notifications[100] = NewNotificationModel("Backend", "Later", "Of another project", RdNotificationEntryType.INFO, RdProjectId("other")) }
    val ofOtherProject = waitFor { shown.singleOrNull { it.title == "Later" } }
    client.onEdt { ofOtherProject.expire() }
    assertFalse(client.model.notifications.getValue(100).isExpired.value)
    client.stop()
  }

  @Test
  fun `the backend expires its notification, and a removed group is forgotten`() {
    val client = TestClient()
    val shown = client.shownNotifications()
    client.project()
    val id = client.onEdt { client.backend.services.notify(RdNotificationEntryType.INFO, "Indexing", "Done") }
    val notification = waitFor { shown.singleOrNull() }
    // An expiry set on the backend side expires the shown notification and removes the entry from
    // the map.
    client.onEdt { client.model.notifications.getValue(id).isExpired.set(true) }
    assertTrue(notification.isExpired)
    assertFalse(client.model.notifications.containsKey(id))

    // Removing the group from the model is enough for the frontend to unregister it.
    client.onEdt { client.model.notificationsGroups.remove("Backend") }
    assertFalse(NotificationsConfigurationImpl.getInstanceImpl().isRegistered("Backend"))
    client.stop()
  }
}
