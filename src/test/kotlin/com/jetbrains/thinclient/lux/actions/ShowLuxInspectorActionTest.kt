/*
 * Opens the inspector action for a projected panel and checks its list and its highlight. The
 * panel is filled on the backend, the action is invoked with an empty data context, and the dialog
 * is found by title among the showing dialogs. Its rows are rendered through the list's own cell
 * renderer and read from the first label of each. Clicking the check box turns on
 * LuxHighlighterService, and the pixel painted at the same spot afterwards must have less red.
 */
package com.jetbrains.thinclient.lux.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBCheckBox
import com.jetbrains.rd.ide.model.RdColor
import com.intellij.ui.components.JBList
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentHolder
import com.jetbrains.thinclient.lux.luxClient
import com.jetbrains.thinclient.lux.paint
import com.jetbrains.thinclient.lux.projectedPanel
import com.jetbrains.thinclient.lux.rgbAt
import com.jetbrains.thinclient.lux.service.LuxHighlighterService
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.JLabel

/** Job U12: the inspector lists the projected panels and highlights them. */
class ShowLuxInspectorActionTest {
  @Test
  fun `the inspector lists the projected panels and its check box lays the highlight over them`() {
    val client = luxClient()
    val panel = client.projectedPanel(3, 40, 20)
    // The fill covers the whole 40×20 panel, so any sampled pixel inside shows it.
    client.onEdt { client.backend.lux.fillRect(3, 0, 0, 40, 20, RdColor(0xFFFFFFFF.toInt())) }
    client.onEdt {
      val action = ActionManager.getInstance().getAction("ShowLuxInspector")!!
      // The data context answers null for every key.
      action.actionPerformed(AnActionEvent(DataContext { null }, action.templatePresentation.clone(), "Console"))
    }
    val dialog = waitFor { DialogWrapper.showing.firstOrNull { it.title == "Lux Inspector" } }
    val (rows, box) = client.onEdt {
      val list = dialog.rootPane.descendants().filterIsInstance<JBList<LuxFrontendComponentHolder>>().first()
      val rows = (0 until list.model.size).map {
        // Each row is rendered unselected and unfocused, and its text is taken from the first
        // JLabel inside the renderer component.
        val cell = list.cellRenderer.getListCellRendererComponent(list, list.model.getElementAt(it), it, false, false)
        (cell as Container).descendants().filterIsInstance<JLabel>().first().text
      }
      rows to dialog.rootPane.descendants().filterIsInstance<JBCheckBox>().first { it.text == "Highlight all components" }
    }
    assertEquals(listOf("Panel class=BackendPanel"), rows)

    // The pixel at 10,10 lies inside the filled area and is sampled before highlighting for
    // comparison.
    val before = client.paint(panel).rgbAt(10, 10)
    client.onEdt { box.doClick() }
    assertEquals(true, LuxHighlighterService.instance.isHighlighted)
    val highlighted = client.paint(panel).rgbAt(10, 10)
    // the registry's green is laid over the panel: less red than before
    assertTrue((highlighted shr 16 and 0xFF) < (before shr 16 and 0xFF))

    // Closing the dialog removes it from the showing dialogs before the client stops.
    client.onEdt { dialog.close(DialogWrapper.OK_EXIT_CODE) }
    client.stop()
  }
}

/**
 * Lists a component followed depth-first by all its nested children; a component that is not a
 * container yields only itself.
 */
private fun Component.descendants(): List<Component> =
  listOf(this) + ((this as? Container)?.components?.flatMap { it.descendants() } ?: emptyList())
