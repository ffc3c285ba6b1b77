package com.jetbrains.rdclient.actions.patchHandlers

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rdclient.actions.cwm.InputEventDataModel
import com.jetbrains.rdclient.actions.cwm.KeyEventDataModel
import com.jetbrains.rdclient.actions.cwm.MouseEventDataModel

import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent

private val logger = Logger.getInstance(FrontendLocalActionItemHandler::class.java)

/**
 * Rebuilds the recorded key or mouse event with the given component as source; any other model
 * type gives null.
 */
fun InputEventDataModel.copy(component: Component): InputEvent? {
  return when (this) {
    is KeyEventDataModel -> KeyEvent(component, id, `when`, modifiersEx, keyCode, keyChar, keyLocation)
    is MouseEventDataModel -> MouseEvent(component, id, `when`, modifiersEx, x, y, clickCount, popupTrigger, button)
    else -> null
  }
}
