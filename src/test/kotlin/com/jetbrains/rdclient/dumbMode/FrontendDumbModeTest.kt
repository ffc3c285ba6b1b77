/*
 * Checks that the frontend project enters and leaves dumb mode as the backend says, and that it
 * shows the backend's dumb-mode notification.
 */
package com.jetbrains.rdclient.dumbMode

import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.impl.DumbServiceImpl
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FrontendDumbModeTest {
  @Test
  fun `the project follows the backend's dumb mode, and a repeated on keeps one dumb task`() {
    val client = TestClient()
    val project = client.project()
    client.onEdt { client.backend.services.dumbMode(true) }
    waitFor { DumbService.isDumb(project).takeIf { it } }
    // A second on while already dumb must not add a task, because the single off below must end
    // dumb mode.
    client.onEdt { client.backend.services.dumbMode(true) }
    client.onEdt { client.backend.services.dumbMode(false) }
    waitFor { (!DumbService.isDumb(project)).takeIf { it } }

    // Only the message text is expected among the dumb service's notifications.
    client.onEdt { client.backend.services.dumbModeNotification("Find Usages is not available while indexing", "FindUsages") }
    assertEquals(listOf("Find Usages is not available while indexing"),
                 waitFor { (DumbService.getInstance(project) as DumbServiceImpl).dumbModeNotifications.takeIf { it.isNotEmpty() } })
    client.stop()
  }
}
