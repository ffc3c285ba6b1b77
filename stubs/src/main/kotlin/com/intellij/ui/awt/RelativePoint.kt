// Stand-in for the host platform's relative points: a point given relative to a component (or to
// the screen), convertible to the coordinates of another component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

class RelativePoint(private val component: Component?, private val point: Point) {
  constructor(event: MouseEvent) : this(event.component, event.point)

  /** A point of the screen. */
  constructor(screenPoint: Point) : this(null, screenPoint)

  val screenPoint: Point
    get() = Point(point).also { if (component != null) SwingUtilities.convertPointToScreen(it, component) }

  /** The point in the coordinates of the given component. */
  fun getPoint(target: Component): Point = Point(screenPoint).also { SwingUtilities.convertPointFromScreen(it, target) }
}
