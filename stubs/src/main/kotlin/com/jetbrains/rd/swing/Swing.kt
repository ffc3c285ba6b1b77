// Stand-in for the protocol platform's Swing helpers: painting shortcuts and component state as
// reactive properties.
package com.jetbrains.rd.swing

import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Color
import java.awt.Component
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Fills the rectangle with the colour; the graphics keeps its own colour. */
fun Graphics2D.fillRect(rect: Rectangle, color: Color) {
  val previous = this.color
  this.color = color
  fillRect(rect.x, rect.y, rect.width, rect.height)
  this.color = previous
}

/** Whether the component is visible, following its shown and hidden events. */
fun Component.visibleProperty(): IPropertyView<Boolean> {
  val property = Property(isVisible)
  addComponentListener(object : ComponentAdapter() {
    override fun componentShown(e: ComponentEvent) {
      property.value = true
    }

    override fun componentHidden(e: ComponentEvent) {
      property.value = false
    }
  })
  return property
}
