/*
 * Checks how hints from the backend's hint collection are shown in the frontend's HintManagerImpl
 * and how they are hidden. A hint put into the backend map is shown here. A hideHints event hides
 * it only when its flags match the hint's display flags, and it then removes the entry and fires
 * onHidden back to the backend. A hint with no position and no active window is dropped and
 * reported the same way, with one error expected at stop.
 */
package com.jetbrains.thinclient.ui.popups

import com.intellij.codeInsight.hint.HintManagerImpl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.uiAutomationInteractionModel
import com.jetbrains.rd.ide.model.BeHideHintsFlags
import com.jetbrains.rd.ide.model.BeHint
import com.jetbrains.rd.ide.model.BeHintDisplayFlags
import com.jetbrains.rd.ide.model.BeHintSettings
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.EnumSet
import javax.swing.JLabel

class ThinClientPopupsHostTest {
  @Test
  fun `a hint the backend sends is shown here, and hiding hints by its flag hides it and tells the backend`() {
    val client = TestClient()
    client.project()
    // The hint collection appears in the model asynchronously.
    val hints = waitFor { client.backend.protocol.uiAutomationInteractionModel.hintCollection.value }
    // The only display flag is HideByEscape, so only a hideHints event with that flag matches this
    // hint.
    val hint = BeHint(BeLabel(true).apply { text.set("Unused variable") }, BeHintSettings(EnumSet.of(BeHintDisplayFlags.HideByEscape), 0))
    // A screen point gives the hint a place to be shown. The second test leaves this unset.
    hint.context.set(BePopupPositionScreenPointContext(100, 100))
    var hidden = false
    // A plain local flag that records whether the frontend reported the hint as hidden.
    hint.onHidden.advise(Lifetime.Eternal) { hidden = true }
    // Putting the hint under key 1 is what makes the frontend show it.
    client.onEdt { hints.hints[1] = hint }
    val shown = waitFor { HintManagerImpl.getInstanceImpl().shownHints.singleOrNull() }
    assertEquals("Unused variable", (shown.component as JLabel).text)

    client.onEdt { hints.hideHints.fire(BeHideHintsFlags(EnumSet.of(BeHintDisplayFlags.HideByAnyKey), false)) }
    // HideByAnyKey is not among the hint's flags, so the hint stays shown.
    assertEquals(1, HintManagerImpl.getInstanceImpl().shownHints.size)
    client.onEdt { hints.hideHints.fire(BeHideHintsFlags(EnumSet.of(BeHintDisplayFlags.HideByEscape), false)) }
    assertTrue(HintManagerImpl.getInstanceImpl().shownHints.isEmpty())
    assertTrue(hidden)
    // Hiding also removes the entry from the backend map, not only the shown component.
    assertTrue(hints.hints.isEmpty())
    client.stop()
  }

  @Test
  fun `a hint with no place to go while no window is active is dropped, and the backend is told`() {
    val client = TestClient()
    client.project()
    val hints = waitFor { client.backend.protocol.uiAutomationInteractionModel.hintCollection.value }
    // No display flags and no position context, so with no active window the hint has nowhere to
    // go.
    val hint = BeHint(BeLabel(true).apply { text.set("Nowhere") }, BeHintSettings(EnumSet.noneOf(BeHintDisplayFlags::class.java), 0))
    var hidden = false
    hint.onHidden.advise(Lifetime.Eternal) { hidden = true }
    client.onEdt { hints.hints[2] = hint }
    // waitFor needs a non-null value, so takeIf turns false into null until onHidden has fired.
    waitFor { hidden.takeIf { it } }
    assertTrue(hints.hints.isEmpty())
    assertTrue(HintManagerImpl.getInstanceImpl().shownHints.isEmpty())
    // Dropping the hint logs an error, and stop is told to expect exactly one.
    client.stop(expectedErrors = 1)
  }
}
