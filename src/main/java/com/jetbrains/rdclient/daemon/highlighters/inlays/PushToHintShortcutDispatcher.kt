/*
 * Detects a double press of Ctrl in one focused editor and keeps activated true while the second
 * press is held. As an IdeEventQueue dispatcher, it looks at key events only while the editor has
 * focus and the settings host reports the feature enabled. Ctrl events drive a small state machine
 * of press and release counts with timestamps, and any other key resets it. Losing focus or
 * releasing the second press sets activated back to false.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.util.reactive.Property
import java.awt.AWTEvent
import java.awt.event.KeyEvent
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class PushToHintShortcutDispatcher(private val editor: EditorImpl, private val logger: Logger, private val settingsHost: PushToHintSettingsHost) : IdeEventQueue.EventDispatcher {
  // Key code of Ctrl
  private val controlKeyCode = 17

  // Double Ctrl press state: number of Ctrl presses (0..2) and of releases after the first press
  private val ourPressed = AtomicInteger(0)
  private val ourReleased = AtomicInteger(0)
  private val ourOtherKeyWasPressed = AtomicBoolean(false)
  private val ourLastTimePressed = AtomicLong()
  val activated = Property(false)

  /**
   * Starts false, so key events are ignored until the editor first gains focus.
   */
  var hasFocus = false
  val focusListener = object : FocusChangeListener {
    override fun focusGained(e: Editor) {
      if (e == editor) hasFocus = true
    }

    override fun focusLost(e: Editor) {
      if (e != editor) return

      hasFocus = false

      if (activated.value) {
        logger.trace("PushToHintShortcutDispatcher: $editor lost focus")
        activated.set(false)
      }
    }
  }

  init {
    editor.addFocusListener(focusListener)
  }

  override fun dispatch(e: AWTEvent): Boolean {
    if (e !is KeyEvent) return false
    if (!hasFocus) return false

    if (settingsHost.isEnabled) {
      if (e.keyCode == controlKeyCode) {
        // Ctrl right after another key is not counted as part of a double press
        if (ourOtherKeyWasPressed.get()) {
          // For example, another key at t=1000 followed by Ctrl at t=1050 resets everything, while
          // Ctrl at t=1150 only clears the flag and is counted.
          if (e.`when` - ourLastTimePressed.get() < 100L) {
            withLog(e) { resetState() }
            return false
          }
          ourOtherKeyWasPressed.set(false)
        }
        return handleControl(e)
      }

      // Every non-Ctrl key event, releases included, stamps its time here.
      ourLastTimePressed.set(e.`when`)
      ourOtherKeyWasPressed.set(true)

      when (e.keyCode) {
        // Zeroing the stamp means the 100 ms guard never rejects a Ctrl that follows Tab or
        // Escape.
        KeyEvent.VK_TAB, KeyEvent.VK_ESCAPE -> {
          ourLastTimePressed.set(0L)
        }
      }

      // Any other key breaks the double Ctrl sequence
      if (ourPressed.get() != 0) withLog(e) { resetState() } else resetState()
    }

    return false
  }

  private fun handleControl(event: KeyEvent): Boolean {
    // Trace: a press at 1000, a release at 1200 and a press at 1400 activate the mode. A second
    // press at 1600 comes 400 ms after the release, so the state resets and that press starts a
    // new sequence.
    if (ourPressed.get() == 1 && event.`when` - ourLastTimePressed.get() > 300L) {
      // User took too long to press + release the Ctrl to count this as a double press
      resetState()
    }

    if (event.id == KeyEvent.KEY_PRESSED) {
      when (ourPressed.get()) {
        0 -> withLog(event) {
          resetState()
          ourPressed.set(1)
          ourLastTimePressed.set(event.`when`)
        }

        1 -> {
          // A second press with no release in between, such as auto-repeat, leaves the state
          // unchanged.
          if (ourReleased.get() == 1) {
            withLog(event) {
              ourPressed.set(2)
              ourLastTimePressed.set(event.`when`)
              activated.set(true)
            }
            return true
          }
        }
      }
    } else if (event.id == KeyEvent.KEY_RELEASED) {
      when (ourPressed.get()) {
        1 -> if (ourReleased.get() == 0) withLog(event) {
          ourReleased.set(1)
          ourLastTimePressed.set(event.`when`)
        }

        // Resetting here sets activated to false, which ends the shortcut activation.
        2 -> if (ourReleased.get() == 1) {
          withLog(event) { resetState() }
          return true
        }
      }
    }

    // True only while the second press is held, including repeated press events during that hold.
    return ourPressed.get() == 2 && ourReleased.get() == 1
  }

  private fun withLog(e: KeyEvent, f: () -> Unit) {
    f()
    logger.trace("State in $editor changed after $e:\n" +
                 "pressed = ${ourPressed.get()}, released = ${ourReleased.get()}, otherKeyWasPressed = ${ourOtherKeyWasPressed.get()}, Ctrl + Ctrl pressed = ${activated.value}")
  }

  /**
   * Leaves ourOtherKeyWasPressed untouched, so the 100 ms guard still applies after a reset.
   */
  private fun resetState() {
    ourPressed.set(0)
    ourReleased.set(0)
    ourLastTimePressed.set(0L)
    activated.set(false)
  }
}
