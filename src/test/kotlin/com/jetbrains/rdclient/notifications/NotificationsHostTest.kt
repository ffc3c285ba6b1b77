/*
 * Subscribes to Notifications.TOPIC to record the notifications that are shown. It then fires two
 * backend notifications: one with an empty title and blank content, and one that has a link. It
 * checks that only the second is shown and that its action sends the link's id back. Last, it
 * fires expiry for the notification's id and checks that the notification expires and that the
 * backend hears of it once.
 */
package com.jetbrains.rdclient.notifications

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.ide.model.notifications.NotificationHyperlink
import com.jetbrains.ide.model.notifications.NotificationModel
import com.jetbrains.ide.model.notifications.NotificationsModel
import com.jetbrains.ide.model.notifications.RdNotificationEntryType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class NotificationsHostTest {
  @Test
  fun `a backend notification is shown with its links, an empty one is not, and expiring it once tells the backend once`() {
    val client = TestClient()
    val shown = CopyOnWriteArrayList<Notification>()
    // The connection lasts as long as the application.
    client.client.app.messageBus.connect(client.client.app).subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        shown.add(notification)
      }
    })
    client.project()
    // The test side of the notifications extension, on the backend's protocol.
    val model = client.backend.protocol.getOrCreateExtension(NotificationsModel::class, ::NotificationsModel)
    val clicked = mutableListOf<Int>()
    val expired = mutableListOf<Int>()
    client.onEdt {
      model.executeHyperlink.advise(Lifetime.Eternal) { clicked += it }
      model.notificationExpired.advise(Lifetime.Eternal) { expired += it }
      // Empty title and blank content; this one must not be shown.
      model.notification.fire(NotificationModel(client.backend.projectId, "", " ", RdNotificationEntryType.INFO, false, emptyList(), 1))
      // Link id 7 and notification id 3, the ids expected back below.
      model.notification.fire(NotificationModel(client.backend.projectId, "Update", "A new version", RdNotificationEntryType.INFO, false,
                                                listOf(NotificationHyperlink(7, "Show", null)), 3))
    }
    // singleOrNull stays null while nothing or more than one notification has been shown.
    val notification = waitFor { shown.singleOrNull() }
    assertEquals(NotificationsHost.groupNameWithoutPopup to "Update", notification.groupId to notification.title)
    // A data context that answers null for every key.
    client.onEdt { notification.actions.single().actionPerformed(AnActionEvent(DataContext { null }, Presentation(), "Notification")) }
    assertEquals(listOf(7), clicked)

    client.onEdt { model.notificationExpired.fire(3) }
    assertTrue(notification.isExpired)
    // One 3 is the test's own fire seen by its subscriber; the other is the one report sent back
    // when the notification expires.
    assertEquals(listOf(3, 3), expired)
    client.stop()
  }
}
