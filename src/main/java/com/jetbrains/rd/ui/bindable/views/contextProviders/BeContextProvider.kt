package com.jetbrains.rd.ui.bindable.views.contextProviders

import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.client.frontendSessionOrNull
import com.intellij.util.application
import java.awt.Dimension
import java.awt.Point

/**
 * Where a popup of a backend context goes.
 */
object BeContextProvider {
  /**
   * The point of the component the context names: the context's point when it gives one, else by the
   * component's side the context's position asks for (below it by default), the popup of [size]
   * centred along it. Null when no component of the session has the id.
   */
  fun getPointFromContext(project: Project?, context: BePopupPositionComponentContext, size: Dimension?): RelativePoint? {
    // The project's session comes first, then the application's, and without either there is
    // nothing to place against.
    val session = project?.frontendProjectSessionOrNull?.appSession ?: application.frontendSessionOrNull ?: return null
    val component = ComponentIdProviders.tryGetComponentById(context.componentId, session) ?: return null
    // A point given by the context is relative to the component and is used as it is.
    if (context.x != null && context.y != null) return RelativePoint(component, Point(context.x, context.y))
    // Without a size, the popup counts as 0×0, so the point falls on the middle of the component's
    // side.
    val popup = size ?: Dimension()
    val point = when (context.position) {
      // Example: for a 200×30 component and a 100×50 popup, TOP gives (50, -50) and BOTTOM gives
      // (50, 30); integer division rounds the centring down.
      BePosition.TOP -> Point((component.width - popup.width) / 2, -popup.height)
      BePosition.LEFT -> Point(-popup.width, (component.height - popup.height) / 2)
      BePosition.RIGHT -> Point(component.width, (component.height - popup.height) / 2)
      BePosition.BOTTOM, null -> Point((component.width - popup.width) / 2, component.height)
    }
    return RelativePoint(component, point)
  }
}
