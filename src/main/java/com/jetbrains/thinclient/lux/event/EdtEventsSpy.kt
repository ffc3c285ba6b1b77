/*
 * Forwards left-button press, click and release events from the IDE event queue to the host,
 * converted with toLx, through the frame synchronizer model's transferEvent signal. An event is
 * skipped when it arrives on a popup component, or when the deepest component under the cursor or
 * any of its ancestors is a LuxFrontendPanel. dispatch always returns false, so forwarding never
 * consumes the event and normal dispatching goes on.
 */
package com.jetbrains.thinclient.lux.event

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.wm.IdeGlassPane
import com.jetbrains.rd.ide.model.IdeFrameSynchronizerModel
import com.jetbrains.rd.platform.codeWithMe.lux.util.toLx
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.AWTEvent
import java.awt.Component
import java.awt.event.MouseEvent
import java.awt.event.MouseEvent.BUTTON1
import java.awt.event.MouseEvent.MOUSE_CLICKED
import java.awt.event.MouseEvent.MOUSE_PRESSED
import java.awt.event.MouseEvent.MOUSE_RELEASED
import javax.swing.JRootPane
import javax.swing.SwingUtilities.getDeepestComponentAt

class EdtEventsSpy(private val model: IdeFrameSynchronizerModel) : IdeEventQueue.EventDispatcher {
  private val logger = Logger.getInstance(EdtEventsSpy::class.java)

  private val eventTypesToSendHostIdeFrame = setOf(MOUSE_PRESSED, MOUSE_CLICKED, MOUSE_RELEASED)

  override fun dispatch(e: AWTEvent): Boolean {
    if (!eventTypesToSendHostIdeFrame.contains(e.id)) return false

    if (e is MouseEvent) {
      if (e.button != BUTTON1) return false
      // Events inside popups are not sent to the host
      if (e.component.javaClass.name.startsWith("javax.swing.Popup")) return false
      var c: Component? = getDeepestComponentAt(e.component, e.x, e.y)

      // When the glass pane covers the point, the hit is resolved again inside the root pane's
      // content pane, so the panel checks below see the real target instead of the overlay.
      if (c is IdeGlassPane) {
        c = getDeepestComponentAt((c.parent as? JRootPane)?.contentPane, e.x, e.y)
      }

      if (c is LuxFrontendPanel) return false

      for (p in TreeTraverse.pathToRoot(c) { it?.parent }) {
        if (p is LuxFrontendPanel) return false
      }

      val lxEvent = e.toLx()
      logger.trace { "Send event $e to host" }
      model.transferEvent.fire(lxEvent)
    }
    return false
  }
}
