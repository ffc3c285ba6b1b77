/*
 * Checks that a backend request to redraw the navigation bar reaches VirtualFileAppearanceListener
 * subscribers on the application message bus. The subscription's connection is tied to the
 * project, so it ends along with it, and the single request must produce exactly one notification.
 */
package com.jetbrains.thinclient.navbar

import com.intellij.ide.ui.VirtualFileAppearanceListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.thinclient.editorsClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

/** N16: the backend asks for the navigation bar to be drawn again; the files' appearance listeners hear of it. */
class ThinClientNavigationBarExtListenerTest {
  @Test
  fun `an update of the navigation bar from the backend tells the appearance listeners`() {
    val client = editorsClient()
    val changed = CopyOnWriteArrayList<VirtualFile>()
    ApplicationManager.getApplication().messageBus.connect(client.project()).subscribe(VirtualFileAppearanceListener.TOPIC, object : VirtualFileAppearanceListener {
      override fun virtualFileAppearanceChanged(virtualFile: VirtualFile) { changed.add(virtualFile) }
    })
    client.onEdt { client.backend.navigation.updateNavigationBar() }
    // There is no wait, so the notification must already have been delivered when onEdt returns.
    assertEquals(1, changed.size)
    client.stop()
  }
}
