/*
 * Declares the user-data key that tags editor content components forwarding key events, and
 * converts AWT key events into model key events. Each model event carries the event type, key
 * code, character, key location and extended modifiers, with Alt removed only for typed events on
 * macOS.
 */
@file:JvmName("EditorImplControlKt")

package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.ide.model.uiautomation.BeKeyEvent
import com.jetbrains.ide.model.uiautomation.BeKeyEventType
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

val PASS_KEY_STROKES_TO_HOST = Key.create<Unit>("PASS_KEY_STROKES_TO_HOST")

fun KeyEvent.toModel(type: BeKeyEventType): BeKeyEvent {
  val modifiersEx = if (SystemInfo.isMac && type == BeKeyEventType.Typed) {
    // On macOS, typed events are passed on without the Alt modifiers.
    modifiersEx and InputEvent.ALT_DOWN_MASK.inv() and InputEvent.ALT_MASK.inv()
  }
  else {
    modifiersEx
  }

  return BeKeyEvent(type, keyCode, keyChar, keyLocation, modifiersEx)
}
