/*
 * Holds an AWT input event's id, timestamp and extended modifiers. At construction it converts
 * mouse events into a protocol ScreenPointMouseEvent. For any event that is not a MouseEvent,
 * protocolModel is null. All coordinates are in screen space: the component's origin and its
 * top-level window's origin are both converted to screen points, and the pointer comes from
 * locationOnScreen. The protocol model reads id and modifiers from inputEvent itself, not from the
 * constructor's id and modifiersEx.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.ui.wayland.getNearestTopLevelAncestor
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.ComponentRect
import com.jetbrains.rd.ide.model.InputEventModel
import com.jetbrains.rd.ide.model.ScreenPointMouseEvent
import com.jetbrains.rd.ui.bindable.ConverterStorage

import java.awt.Point
import java.awt.event.InputEvent
import java.awt.event.MouseEvent

import javax.swing.SwingUtilities

abstract class InputEventDataModel(val id: Int, val `when`: Long, val modifiersEx: Int, inputEvent: InputEvent) {
  val protocolModel: InputEventModel?

  init {
    protocolModel = createInputEventModel(inputEvent)
  }

  internal fun createInputEventModel(inputEvent: InputEvent?): InputEventModel? {
    if (inputEvent !is MouseEvent) {
      return null
    }

    val componentRect = run {
      // Converting (0,0) gives the component's top-left on screen; for example, offset (10,20)
      // inside a window at screen (100,200) yields (110,220).
      val p = Point()
      SwingUtilities.convertPointToScreen(p, inputEvent.component)
      ComponentRect(p.x, p.y, inputEvent.component.width, inputEvent.component.height)
    }
    val component = inputEvent.component
    val window = component.getNearestTopLevelAncestor()
    val windowRect = when {
      // Without a top-level ancestor, the window rectangle is the same as the component rectangle.
      window == null -> componentRect
      else -> {
        val wp = Point()
        SwingUtilities.convertPointToScreen(wp, window)
        ComponentRect(
          wp.x,
          wp.y,
          window.width,
          window.height
        )
      }
    }
    val componentId = inputEvent.component?.let {
      // The id is resolved through ConverterStorage for the client session that is current when
      // the event is converted.
      ConverterStorage.getComponentId(it, ClientSessionsUtil.getCurrentSession(getApplication()))
    }
    return ScreenPointMouseEvent(
      inputEvent.id,
      inputEvent.modifiersEx,
      inputEvent.locationOnScreen.x,
      inputEvent.locationOnScreen.y,
      inputEvent.clickCount,
      inputEvent.button,
      componentRect,
      windowRect,
      componentId
    )
  }
}
