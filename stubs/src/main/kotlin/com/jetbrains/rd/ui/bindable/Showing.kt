// Stand-in for the protocol platform's view of whether a component is showing on screen.
package com.jetbrains.rd.ui.bindable

import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.event.HierarchyEvent
import javax.swing.JComponent

/** Whether the component shows, following its changes (headless, a component never shows). */
fun JComponent.showingProperty(): IPropertyView<Boolean> {
  val showing = Property(isShowing)
  addHierarchyListener { event ->
    if (event.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) showing.value = isShowing
  }
  return showing
}
