/*
 * Converts an AWT MouseEvent into the protocol MouseEventModel that the inlay events carry.
 */
@file:JvmName("FrontendDeclarativeInlayInteractionHandlerKt")

package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.ComponentRect
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ui.bindable.ConverterStorage
import java.awt.event.MouseEvent

private val dummyRect = ComponentRect(-1, -1, -1, -1)
/**
 * Both rectangle fields receive the shared all -1 rectangle. The component id is null when the
 * event has no component; otherwise it is looked up for the current client session.
 */
internal fun MouseEvent.toRdModel() = MouseEventModel(
  this.id,
  this.modifiersEx,
  this.x,
  this.y,
  this.clickCount,
  this.button,
  dummyRect,
  dummyRect,
  component?.let { component ->
    ConverterStorage.getComponentId(component, ClientSessionsUtil.getCurrentSession(getApplication()))
  }
)
