/*
 * Key-event variant of InputEventDataModel that adds key code, character and key location;
 * protocolModel stays null unless inputEvent is a MouseEvent.
 */
package com.jetbrains.rdclient.actions.cwm

import java.awt.event.InputEvent

class KeyEventDataModel(id: Int, `when`: Long, modifiersEx: Int, inputEvent: InputEvent, val keyCode: Int, val keyChar: Char, val keyLocation: Int) : InputEventDataModel(id, `when`, modifiersEx, inputEvent)
