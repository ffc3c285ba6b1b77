// Stand-in for the projected-UI platform's input-event conversions: the JDK's mouse, wheel, key,
// input-method and window events in their protocol-model form, and a backend's key event back as a
// JDK key event.
package com.jetbrains.rd.platform.codeWithMe.lux.util

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxInputMethodEventType
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxMouseWheelEvent
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowEventType
import com.jetbrains.rd.ide.model.LxWindowRef
import java.awt.Component
import java.awt.Window
import java.awt.event.InputMethodEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowEvent

/** A drag takes its button from the press that started it, since a drag event names none. */
fun toLx(e: MouseEvent, type: LxMouseEventType, pressedEvent: MouseEvent? = null): LxMouseEvent {
  val button = if (type == LxMouseEventType.Dragged && pressedEvent != null) pressedEvent.button else e.button
  return LxMouseEvent(type, e.x, e.y, e.xOnScreen, e.yOnScreen, e.clickCount, false, button, e.isPopupTrigger, e.modifiersEx)
}

/** The event in model form, its type taken from the event's id. */
fun MouseEvent.toLx(): LxMouseEvent = toLx(this, when (id) {
  MouseEvent.MOUSE_PRESSED -> LxMouseEventType.Pressed
  MouseEvent.MOUSE_RELEASED -> LxMouseEventType.Released
  MouseEvent.MOUSE_CLICKED -> LxMouseEventType.Clicked
  MouseEvent.MOUSE_DRAGGED -> LxMouseEventType.Dragged
  MouseEvent.MOUSE_ENTERED -> LxMouseEventType.Entered
  MouseEvent.MOUSE_EXITED -> LxMouseEventType.Exited
  MouseEvent.MOUSE_WHEEL -> LxMouseEventType.Wheel
  else -> LxMouseEventType.Moved
})

fun toLx(e: MouseWheelEvent): LxMouseWheelEvent = LxMouseWheelEvent(
  scrollType = e.scrollType,
  scrollAmount = e.scrollAmount,
  wheelRotation = e.wheelRotation,
  preciseWheelRotation = e.preciseWheelRotation,
  type = LxMouseEventType.Wheel,
  x = e.x,
  y = e.y,
  xAbs = e.xOnScreen,
  yAbs = e.yOnScreen,
  clickCount = e.clickCount,
  causedByTouchEvent = false,
  button = e.button,
  popupTrigger = e.isPopupTrigger,
  modifiers = e.modifiersEx,
)

fun toLx(e: KeyEvent): LxKeyEvent {
  val type = when (e.id) {
    KeyEvent.KEY_PRESSED -> LxKeyEventType.Pressed
    KeyEvent.KEY_RELEASED -> LxKeyEventType.Released
    else -> LxKeyEventType.Typed
  }
  return LxKeyEvent(type, e.keyCode, e.keyChar, e.modifiersEx, e.keyLocation)
}

/** The key event that the backend did not handle, as an event of the component. */
@Suppress("UNUSED_PARAMETER")
fun fromLx(e: LxKeyEvent, clientId: ClientId, component: Component): KeyEvent {
  val id = when (e.type) {
    LxKeyEventType.Pressed -> KeyEvent.KEY_PRESSED
    LxKeyEventType.Released -> KeyEvent.KEY_RELEASED
    LxKeyEventType.Typed -> KeyEvent.KEY_TYPED
  }
  val keyCode = if (id == KeyEvent.KEY_TYPED) KeyEvent.VK_UNDEFINED else e.keyCode
  val location = if (id == KeyEvent.KEY_TYPED) KeyEvent.KEY_LOCATION_UNKNOWN else e.keyLocation
  return KeyEvent(component, id, System.currentTimeMillis(), e.modifiers, keyCode, e.keyChar, location)
}

fun toLx(e: InputMethodEvent, type: LxInputMethodEventType, selectPreviousChar: Boolean): LxInputMethodEvent {
  val text = buildString {
    val iterator = e.text ?: return@buildString
    var c = iterator.first()
    while (c != java.text.CharacterIterator.DONE) {
      append(c)
      c = iterator.next()
    }
  }
  return LxInputMethodEvent(type, text, e.committedCharacterCount, e.caret?.insertionIndex, selectPreviousChar)
}

/** Focus and close events of a window, its windows given as refs by the function. */
fun toLx(e: WindowEvent, windowRef: (Window) -> LxWindowRef): LxWindowEvent {
  val type = when (e.id) {
    WindowEvent.WINDOW_GAINED_FOCUS -> LxWindowEventType.GainedFocus
    WindowEvent.WINDOW_LOST_FOCUS -> LxWindowEventType.LostFocus
    else -> LxWindowEventType.Closed
  }
  return LxWindowEvent(type, windowRef(e.window), e.oppositeWindow?.let(windowRef))
}

@JvmName("toLxOf")
fun WindowEvent.toLx(windowRef: (Window) -> LxWindowRef): LxWindowEvent = toLx(this, windowRef)
