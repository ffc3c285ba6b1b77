// Stand-in for the projected-UI protocol model's input events: what the frontend sends to the
// backend when the user works in a projected panel or window, as plain data.
package com.jetbrains.rd.ide.model

abstract class LxEvent

enum class LxMouseEventType { Pressed, Released, Clicked, Moved, Dragged, Entered, Exited, Wheel }

/** Positions are relative to the panel (x, y) and to the screen (xAbs, yAbs). */
data class LxMouseEvent(
  val type: LxMouseEventType,
  val x: Int,
  val y: Int,
  val xAbs: Int,
  val yAbs: Int,
  val clickCount: Int,
  val causedByTouchEvent: Boolean,
  val button: Int,
  val popupTrigger: Boolean,
  val modifiers: Int,
) : LxEvent()

data class LxMouseWheelEvent(
  val scrollType: Int,
  val scrollAmount: Int,
  val wheelRotation: Int,
  val preciseWheelRotation: Double,
  val type: LxMouseEventType,
  val x: Int,
  val y: Int,
  val xAbs: Int,
  val yAbs: Int,
  val clickCount: Int,
  val causedByTouchEvent: Boolean,
  val button: Int,
  val popupTrigger: Boolean,
  val modifiers: Int,
) : LxEvent()

enum class LxKeyEventType { Pressed, Released, Typed }

data class LxKeyEvent(val type: LxKeyEventType, val keyCode: Int, val keyChar: Char, val modifiers: Int, val keyLocation: Int) : LxEvent()

enum class LxInputMethodEventType { Text, Caret }

/** The composed text, of which the first committedCharacterCount characters are committed. */
data class LxInputMethodEvent(
  val type: LxInputMethodEventType,
  val text: String,
  val committedCharacterCount: Int,
  val caret: Int?,
  val selectPreviousChar: Boolean,
) : LxEvent()

enum class LxWindowEventType { GainedFocus, LostFocus, Closed }

data class LxWindowEvent(val type: LxWindowEventType, val window: LxWindowRef?, val oppositeWindow: LxWindowRef? = null) : LxEvent()
