package com.jetbrains.rdclient.actions.cwm

import java.awt.event.InputEvent

/**
 * Adds the point, click count, popup trigger and button on top of the shared input event data.
 */
class MouseEventDataModel(id: Int, `when`: Long, modifiersEx: Int, inputEvent: InputEvent, val x: Int, val y: Int, val clickCount: Int, val popupTrigger: Boolean, val button: Int) : InputEventDataModel(id, `when`, modifiersEx, inputEvent)
