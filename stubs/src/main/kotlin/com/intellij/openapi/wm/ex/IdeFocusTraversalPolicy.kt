// Stand-in for the host platform's choice of the component that takes focus in a panel.
package com.intellij.openapi.wm.ex

import java.awt.Component
import java.awt.Container
import javax.swing.JComponent

object IdeFocusTraversalPolicy {
  /** The first focusable component in the panel, itself included; null when there is none. */
  @JvmStatic
  fun getPreferredFocusedComponent(component: JComponent): JComponent? = firstFocusable(component) as? JComponent

  private fun firstFocusable(component: Component): Component? {
    if (component.isFocusable && component.isVisible && component is JComponent && component.componentCount == 0) return component
    return (component as? Container)?.components?.firstNotNullOfOrNull(::firstFocusable)
  }
}
