/*
 * Checks that the backend's model of the project frame follows the real frame on a display. The
 * test subscribes to the transfer events the client sends. It then moves and resizes the frame and
 * waits for the model to match. Next it shifts focus to another window and back. Last, it sends a
 * mouse press through the IDE event queue. Each step waits for the model or the recorded events to
 * catch up before the next step acts.
 */
package com.jetbrains.thinclient.services

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.wm.WindowManager
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowEventType
import com.jetbrains.rd.ide.model.ideFrameSynchronizerModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.awt.GraphicsEnvironment
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JFrame

/** Runs on a display (the tag's tests get the X display that XVFB_DISPLAY names). */
@Tag("display")
class FrontendIdeFrameSynchronizerTest {
  @Test
  fun `the backend's frame follows the project frame's place, size, focus and clicks`() {
    // Wrapped so that a missing display fails with a message naming the variable, not with a bare
    // exception.
    val display = runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices }
    assertTrue(display.isSuccess, "No display: XVFB_DISPLAY must name a running X server (.ci/run starts Xvfb): ${display.exceptionOrNull()}")
    val client = TestClient()
    val project = client.project()
    val model = client.backend.openSolutions.single().ideFrameSynchronizerModel
    val frame = client.onEdt { WindowManager.getInstance().getFrame(project)!! }
    val sent = CopyOnWriteArrayList<LxEvent>()
    client.onEdt { model.transferEvent.advise(Lifetime.Eternal) { sent.add(it) } }
    // Waits for the starting size of 800 by 600 before moving anything, so the later values can
    // only come from the change below.
    waitFor { model.frameSize.valueOrNull?.takeIf { it == LxSize(800, 600) } }

    // Bounds (40, 30, 500, 400) must appear as location (40.0, 30.0) and size (500, 400) in the
    // model.
    client.onEdt { frame.setBounds(40, 30, 500, 400) }
    waitFor { model.frameLocation.valueOrNull?.takeIf { it == LxPoint(40.0, 30.0) } }
    waitFor { model.frameSize.valueOrNull?.takeIf { it == LxSize(500, 400) } }

    // A new visible frame takes focus from the project frame, which must send a LostFocus event.
    val other = client.onEdt { JFrame("other").apply { setSize(100, 100); isVisible = true } }
    waitFor { sent.filterIsInstance<LxWindowEvent>().firstOrNull { it.type == LxWindowEventType.LostFocus } }
    client.onEdt { other.dispose(); frame.toFront(); frame.requestFocus() }
    // Only the last window event counts, so a GainedFocus that a later LostFocus overrides would
    // not satisfy the wait.
    val focus = waitFor { sent.filterIsInstance<LxWindowEvent>().lastOrNull()?.takeIf { it.type == LxWindowEventType.GainedFocus } }
    assertInstanceOf(LxIdeFrameRef::class.java, focus.window)

    client.onEdt {
      // A press at (12, 7) in the content pane's coordinates; the event the client sends must
      // carry the same x and y.
      IdeEventQueue.getInstance().dispatchEvent(MouseEvent(frame.contentPane, MouseEvent.MOUSE_PRESSED, 0, 0, 12, 7, 1, false, MouseEvent.BUTTON1))
    }
    // The mouse event is checked without waiting, so it must have been recorded while the event
    // was being dispatched.
    assertEquals(listOf(12 to 7), sent.filterIsInstance<LxMouseEvent>().map { it.x to it.y })
    client.stop()
  }
}
