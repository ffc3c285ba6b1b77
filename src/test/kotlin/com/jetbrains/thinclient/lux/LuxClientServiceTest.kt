/*
 * Checks when the session's projected UI service exists and how it tracks panels. On a headless
 * host no service starts, so maybeInstance keeps its earlier value. On a display the listener
 * starts the service. A projected panel then gets a holder that can be found by id and by
 * component, and on removal the listeners hear "added" and then "removed".
 */
package com.jetbrains.thinclient.lux

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentsListener
import com.jetbrains.thinclient.lux.holders.LuxFrontendPanelHolder
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.awt.Dimension

/** Job U9: the session's projected UI service binds what the backend projects. */
class LuxClientServiceTest {
  @Test
  fun `a headless host starts no projected UI for the session`() {
    // The test compares with the instance from before, since an earlier test in the same run may
    // have left one.
    val before = LuxClientService.maybeInstance
    val client = TestClient()
    client.project()
    // The two empty EDT runs let events already queued on the EDT finish before the check.
    client.onEdt {}
    client.onEdt {}
    assertSame(before, LuxClientService.maybeInstance)
    client.stop()
  }

  /** On a display the session's listener starts the service itself. */
  @Test
  @Tag("display")
  fun `a projected panel is bound for the session and goes away when the backend drops it`() {
    val client = TestClient()
    val service = client.luxService()
    val events = mutableListOf<String>()
    client.onEdt {
      service.addComponentListener(Lifetime.Eternal, object : LuxFrontendComponentsListener {
        override fun componentAdded(component: LuxFrontendComponentHolder) {
          events.add("added ${component.id}")
        }

        override fun componentRemoved(component: LuxFrontendComponentHolder) {
          events.add("removed ${component.id}")
        }
      })
    }
    // Panel 7 is projected at 120×40, so the frontend panel's preferred size must be 120×40 too.
    val panel = client.projectedPanel(7, 120, 40)
    val holder = client.onEdt { service.getComponentById(7)!! }
    assertTrue(holder is LuxFrontendPanelHolder)
    assertEquals("BackendPanel", holder.info.className)
    assertEquals(Dimension(120, 40), panel.preferredSize)
    assertEquals(7, client.onEdt { service.getIdForComponent(panel) })

    client.onEdt { client.backend.lux.remove(7) }
    // Removal arrives later; the lambda returns null to keep waitFor polling until the holder is
    // gone.
    waitFor { if (service.getComponentById(7) == null) true else null }
    assertEquals(listOf("added 7", "removed 7"), events)
    // After removal the panel no longer maps to any id.
    assertNull(client.onEdt { service.getIdForComponent(panel) })
    client.stop()
  }
}
