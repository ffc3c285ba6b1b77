/*
 * Checks the action that toggles the backend's projected main window through the lux model's
 * showMainWindow property. Each run updates the action and then performs it. The text of the
 * presentation names what the action will do, and the icon appears only in the control center menu
 * place. Two runs in a row show the window and then hide it.
 */
package com.jetbrains.thinclient.unattendedHost.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.ide.model.LuxModel
import com.jetbrains.thinclient.lux.luxClient
import com.jetbrains.thinclient.unattendedHost.controlCenter.UnattendedHostMenuLabelAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** Job U11: the controller shows and hides the backend's projected main frame. */
class ToggleProjectedMainFrameVisibilityTest {
  @Test
  fun `the action shows, then hides, the projected main window, naming what it will do`() {
    val client = luxClient()
    // The factory fails on purpose, so the lux model must already exist on the backend protocol.
    val model = client.backend.protocol.getOrCreateExtension(LuxModel::class) { error("no lux model") }
    val action = ActionManager.getInstance().getAction("ToggleProjectedMainFrameVisibility")!!
    // Each run clones the template presentation, so one run's text and icon cannot carry over into
    // the next. The returned presentation is the state that update left before the action was
    // performed.
    fun run(place: String, perform: Boolean): Presentation = client.onEdt {
      val event = AnActionEvent(DataContext { null }, action.templatePresentation.clone(), place)
      action.update(event)
      if (perform) action.actionPerformed(event)
      event.presentation
    }

    // The window starts hidden, so update names "Show", and performing the action sets
    // showMainWindow to true.
    val menu = run(UnattendedHostMenuLabelAction.ACTION_PLACE, perform = true)
    assertEquals("Show the Projected Main Window", menu.text)
    assertSame(AllIcons.Actions.MoveToWindow, menu.icon)
    assertEquals(true, model.showMainWindow.valueOrNull)

    // The window is now shown, so the text says "Hide". Outside the menu place the icon is null,
    // and performing the action sets the property to false.
    val elsewhere = run("Console", perform = true)
    assertEquals("Hide the Projected Main Window", elsewhere.text)
    assertNull(elsewhere.icon)
    assertEquals(false, model.showMainWindow.valueOrNull)
    client.stop()
  }
}
