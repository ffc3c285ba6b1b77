/*
 * Sends AWT input through IdeEventQueue to the frontend panel of a projected one and reads what
 * the backend received in backend.lux.events, keyed by panel id. luxClient starts the projected UI
 * service on the headless host, and projectedPanel makes panel 1 and lays it out before dispatch.
 * Key, mouse and wheel events arrive as Lx events, a keystroke bound to a client action stays
 * local, a paste first sends the clipboard, and a wheel burst is merged. The last test drives the
 * EdtEventsSpy postprocessor directly and checks which presses outside projected panels reach the
 * frame model.
 */
package com.jetbrains.thinclient.lux

import com.intellij.ide.ClipboardSynchronizer
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.ClipboardModel
import com.jetbrains.rd.ide.model.IdeFrameSynchronizerModel
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxMouseWheelEvent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.lux.event.EdtEventsSpy
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import javax.swing.JPanel
import javax.swing.KeyStroke

/** Job U10: input at a projected panel reaches the backend; clicks elsewhere reach the backend's frame. */
class LuxEventSynchronizerTest {
  @Test
  fun `a key typed at a projected panel reaches the backend`() {
    val client = luxClient()
    val panel = client.projectedPanel(1, 50, 20)
    client.onEdt {
      // Pressed, typed and released are each converted, and the backend keeps them in this order.
      IdeEventQueue.getInstance().dispatchEvent(KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'))
      IdeEventQueue.getInstance().dispatchEvent(KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'))
      IdeEventQueue.getInstance().dispatchEvent(KeyEvent(panel, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'))
    }
    val keys = client.onEdt { client.backend.lux.events.getValue(1).filterIsInstance<LxKeyEvent>() }
    assertEquals(listOf(LxKeyEventType.Pressed, LxKeyEventType.Typed, LxKeyEventType.Released), keys.map { it.type })
    // The character comes from the typed event and the key code from the pressed one.
    assertEquals('a', keys[1].keyChar)
    assertEquals(KeyEvent.VK_A, keys[0].keyCode)
    client.stop()
  }

  @Test
  fun `a shortcut of an action the client performs itself stays on the client`() {
    val client = luxClient()
    val gotoFile = KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK)
    // Binding Ctrl+Shift+N to GotoFile makes that keystroke a shortcut of a client action.
    client.onEdt { KeymapManager.getInstance().activeKeymap.addShortcut("GotoFile", KeyboardShortcut(gotoFile, null)) }
    val panel = client.projectedPanel(1, 50, 20)
    val modifiers = KeyEvent.CTRL_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK
    client.onEdt {
      // The first press matches the client shortcut and is kept local. The second, Ctrl+N alone,
      // matches no shortcut and is sent, so the backend records only its modifiers.
      IdeEventQueue.getInstance().dispatchEvent(KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, modifiers, KeyEvent.VK_N, KeyEvent.CHAR_UNDEFINED))
      IdeEventQueue.getInstance().dispatchEvent(KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_N, KeyEvent.CHAR_UNDEFINED))
    }
    val keys = client.onEdt { client.backend.lux.events.getValue(1).filterIsInstance<LxKeyEvent>() }
    assertEquals(listOf(KeyEvent.CTRL_DOWN_MASK), keys.map { it.modifiers })
    client.stop()
  }

  @Test
  fun `a paste key hands the clipboard to the backend before the key`() {
    val client = luxClient()
    val paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK)
    client.onEdt {
      // Ctrl+V is bound to EditorPaste and the client clipboard is given known text.
      KeymapManager.getInstance().activeKeymap.addShortcut("EditorPaste", KeyboardShortcut(paste, null))
      ClipboardSynchronizer.getInstance().setContent(StringSelection("copied here"))
    }
    val panel = client.projectedPanel(1, 50, 20)
    // The factory throws, so the test fails unless the protocol already has the clipboard model.
    val clipboard = client.backend.protocol.getOrCreateExtension(ClipboardModel::class) { error("no clipboard model") }
    val seen = mutableListOf<String?>()
    client.onEdt {
      // Each backend event records the backend clipboard text at the moment it arrives. A single
      // "copied here" therefore shows the clipboard was set before the key was sent.
      panel.model.events.advise(Lifetime.Eternal) { seen.add(clipboard.content.value?.text) }
      IdeEventQueue.getInstance().dispatchEvent(KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED))
    }
    assertEquals(listOf("copied here"), seen)
    assertEquals(false, clipboard.content.value?.internal)
    client.stop()
  }

  @Test
  fun `mouse input reaches the backend, and wheel turns in a burst are sent as one after the first`() {
    val client = luxClient()
    val panel = client.projectedPanel(1, 50, 20)
    client.onEdt {
      IdeEventQueue.getInstance().dispatchEvent(MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 6, 1, false, MouseEvent.BUTTON1))
      // Three identical wheel turns, each with a rotation of 1 and a scroll amount of 3.
      repeat(3) {
        IdeEventQueue.getInstance().dispatchEvent(
          MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 6, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1))
      }
    }
    // The backend gets two wheel events: the first as it came (1, 3) and the other two merged into
    // one (1+1=2, 3+3=6). waitFor is needed because the merged one arrives later.
    val wheel = waitFor {
      val events = client.backend.lux.events.getValue(1)
      events.filterIsInstance<LxMouseWheelEvent>().takeIf { it.size == 2 }
    }
    assertEquals(listOf(1, 2), wheel.map { it.wheelRotation })
    assertEquals(listOf(3, 6), wheel.map { it.scrollAmount })
    val press = client.onEdt { client.backend.lux.events.getValue(1).filterIsInstance<LxMouseEvent>().first() }
    assertEquals(LxMouseEventType.Pressed, press.type)
    // The press keeps the panel-relative coordinates it was dispatched with.
    assertEquals(5 to 6, press.x to press.y)
    client.stop()
  }

  /** The spy is what C26 installs on the host's event queue (that listener stays out, headless has no frame). */
  @Test
  fun `primary clicks outside projected panels go to the backend's frame, others do not`() {
    val client = luxClient()
    val panel = client.projectedPanel(1, 50, 20)
    // The null layout lets setBounds put the panel at x 100 to 150 inside the 200×100 content.
    val frameContent = JPanel(null).apply { setSize(200, 100) }
    val model = IdeFrameSynchronizerModel()
    val sent = mutableListOf<LxEvent>()
    // The disposable is the spy's lifetime, so disposing it removes the postprocessor again.
    val spyLifetime = Disposer.newDisposable()
    client.onEdt {
      frameContent.add(panel)
      panel.setBounds(100, 0, 50, 20)
      model.transferEvent.advise(Lifetime.Eternal) { sent.add(it) }
      IdeEventQueue.getInstance().addPostprocessor(EdtEventsSpy(model), spyLifetime)
      fun press(x: Int, button: Int) = IdeEventQueue.getInstance().dispatchEvent(
        MouseEvent(frameContent, MouseEvent.MOUSE_PRESSED, 0, 0, x, 10, 1, false, button))
      // x 10 with the primary button lies outside the panel and is forwarded. x 110 falls on the
      // panel, the secondary button is ignored, and the last press comes after the spy is removed.
      press(10, MouseEvent.BUTTON1)
      press(110, MouseEvent.BUTTON1)
      press(10, MouseEvent.BUTTON3)
      Disposer.dispose(spyLifetime)
      press(20, MouseEvent.BUTTON1)
    }
    // Only the first press reached the frame model, so a single x of 10 is expected.
    assertEquals(listOf(10), sent.map { (it as LxMouseEvent).x })
    client.stop()
  }
}

