/*
 * Checks three settings links between the client and the backend in one run on one client: the
 * client's UI generation follows the backend's setting, the client's IDE scale is written to the
 * synced model when a UI settings change is published, and the client's usage statistics choice
 * reaches the backend.
 */
package com.jetbrains.thinclient.options

import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UISettingsListener
import com.intellij.internal.statistic.persistence.UsageStatisticsPersistenceComponent
import com.intellij.ui.ExperimentalUI
import com.jetbrains.codeWithMe.model.syncedSettingsModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThinClientSyncedSettingsExtListenerTest {
  @Test
  fun `the client follows the backend's UI generation, reports its UI scale and shares its data-sharing choice`() {
    val client = TestClient()
    client.project()
    val model = client.backend.protocol.syncedSettingsModel
    assertTrue(ExperimentalUI.isNewUI())

    client.onEdt { client.backend.settings.setNewUi(false) }
    // The lambda gives true only once the new UI is off and null before that, so the wait ends
    // when the backend's change has reached the client.
    waitFor { ExperimentalUI.isNewUI().takeIf { !it }?.let { true } }

    // A value set on this side is no change of the backend's: the client does not switch back.
    client.onEdt { model.isNewUiEnabledOnBackend.set(true) }
    // A fixed pause gives a wrong switch time to happen; the check below only sees a switch that
    // happens within it.
    Thread.sleep(300)
    assertFalse(ExperimentalUI.isNewUI())

    assertEquals(1f, model.ideScaleOnBackend.valueOrNull)
    client.onEdt {
      UISettings.getInstance().currentIdeScale = 1.5f
      // The assertion below reads the model right after this call without waiting, so the scale
      // must be written while the published event is handled.
      client.client.app.messageBus.syncPublisher(UISettingsListener.TOPIC).uiSettingsChanged(UISettings.getInstance())
    }
    assertEquals(1.5f, model.ideScaleOnBackend.valueOrNull)

    assertEquals(false, waitFor { client.backend.settings.dataSharing })
    client.onEdt { UsageStatisticsPersistenceComponent.getInstance().isAllowed = true }
    // takeIf keeps giving null while the backend still reports false, so the wait holds until the
    // choice arrives.
    assertEquals(true, waitFor { client.backend.settings.dataSharing?.takeIf { it } })
    client.stop()
  }
}
