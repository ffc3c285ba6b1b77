// Stand-in for the host platform's focus watching and glass panes: a focus watcher hears focus
// changes of a component and of the components inside it; a glass pane paints its painters over the
// window's content.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.Painter
import java.awt.Component
import java.awt.Container
import java.awt.event.ContainerEvent
import java.awt.event.ContainerListener
import java.awt.event.FocusEvent
import java.awt.event.FocusListener

abstract class BaseFocusWatcher : FocusListener, ContainerListener {
  /** Listens to the component and to every component inside it, also those added later. */
  fun install(component: Component) {
    component.addFocusListener(this)
    if (component is Container) {
      component.addContainerListener(this)
      component.components.forEach(::install)
    }
  }

  fun deinstall(component: Component) {
    component.removeFocusListener(this)
    if (component is Container) {
      component.removeContainerListener(this)
      component.components.forEach(::deinstall)
    }
  }

  override fun componentAdded(e: ContainerEvent) = install(e.child)

  override fun componentRemoved(e: ContainerEvent) = deinstall(e.child)

  override fun focusGained(e: FocusEvent) {}

  override fun focusLost(e: FocusEvent) {}
}

interface IdeGlassPane {
  /** Paints the painter over the component (over the whole pane when null) until the parent is disposed. */
  fun addPainter(component: Component?, painter: Painter, parent: Disposable)
}
