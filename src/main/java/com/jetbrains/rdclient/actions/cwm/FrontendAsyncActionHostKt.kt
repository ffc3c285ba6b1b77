/*
 * Converts AWT input events into data models that can travel with an action request.
 */
@file:JvmName("FrontendAsyncActionHostKt")

package com.jetbrains.rdclient.actions.cwm

import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent

/**
 * Only key and mouse events are converted, and each model also receives the event itself; any
 * other InputEvent subtype yields null.
 */
internal fun InputEvent.toDataModel(): InputEventDataModel? =
  when(this) {
    is KeyEvent -> KeyEventDataModel(id, `when`, modifiersEx, this, keyCode, keyChar, keyLocation)
    is MouseEvent -> MouseEventDataModel(id, `when`, modifiersEx, this, x, y, clickCount, isPopupTrigger, button)
    else -> null
  }
