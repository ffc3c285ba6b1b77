// Stand-in for the host platform's click listener: installed on a component, it hears each mouse click
// with its click count (headless, clicks come only from code that dispatches mouse events).
package com.intellij.ui

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

abstract class ClickListener {
  abstract fun onClick(event: MouseEvent, clickCount: Int): Boolean

  /**
   * Ignores allowDragWhileClicking; the platform honours it.
   */
  fun installOn(component: Component, allowDragWhileClicking: Boolean) {
    component.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (onClick(e, e.clickCount)) e.consume()
      }
    })
  }
}
