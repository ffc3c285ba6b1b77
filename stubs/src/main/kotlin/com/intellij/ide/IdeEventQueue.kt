// Stand-in for the host platform's event queue: the host's UI hands each input event to its
// component, then to the postprocessors registered until their parent is disposed.
package com.intellij.ide

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.AWTEvent
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList

class IdeEventQueue private constructor() {
  fun interface EventDispatcher {
    /** True when the dispatcher consumed the event. */
    fun dispatch(e: AWTEvent): Boolean
  }

  private val postprocessors = CopyOnWriteArrayList<EventDispatcher>()

  /** When the last popup trigger (a right click) happened, in milliseconds. */
  @Volatile
  var popupTriggerTime: Long = -1
    private set

  fun addPostprocessor(dispatcher: EventDispatcher, parent: Disposable) {
    postprocessors.add(dispatcher)
    Disposer.register(parent) { postprocessors.remove(dispatcher) }
  }

  /**
   * Dispatches the event to its component, then to the postprocessors; on the event thread. Headless,
   * no component has the focus, so a key event goes to the component it names.
   */
  fun dispatchEvent(e: AWTEvent) {
    // Called directly on the calling thread, unlike the platform's IdeEventQueue, which replaces
    // AWT's system event queue; the thread is not checked here.
    val before = currentEvent
    currentEvent = e
    try {
      dispatchEventNow(e)
    }
    finally {
      currentEvent = before
    }
  }

  /** The event being dispatched now, or null. */
  @Volatile
  private var currentEvent: AWTEvent? = null

  fun getTrueCurrentEvent(): AWTEvent? = currentEvent

  private fun dispatchEventNow(e: AWTEvent) {
    if (e is java.awt.event.MouseEvent && e.isPopupTrigger) popupTriggerTime = System.currentTimeMillis()
    val component = e.source as? Component
    if (component != null) {
      if (e is KeyEvent) KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(component, e) else component.dispatchEvent(e)
    }
    for (postprocessor in postprocessors) postprocessor.dispatch(e)
  }

  companion object {
    private val instance = IdeEventQueue()

    @JvmStatic
    fun getInstance(): IdeEventQueue = instance
  }
}

/** A component that takes some key events before the IDE's key dispatcher does. */
interface KeyboardAwareFocusOwner {
  fun skipKeyEventDispatcher(event: KeyEvent): Boolean
}
