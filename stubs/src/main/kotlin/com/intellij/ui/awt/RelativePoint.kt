// Stand-in for the host platform's relative points: a point given relative to a component (or to
// the screen), convertible to the coordinates of another component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Container
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

open class RelativePoint(val originalComponent: Component, val originalPoint: Point) {
  constructor(event: MouseEvent) : this(event.component, event.point)

  /** A point of the screen. */
  constructor(screenPoint: Point) : this(SCREEN, screenPoint)

  /** The component the point is relative to. */
  open val component: Component get() = originalComponent

  /** The point in the coordinates of [component]. */
  open val point: Point get() = Point(originalPoint)

  val screenPoint: Point
    get() = Point(point).also { SwingUtilities.convertPointToScreen(it, component) }

  /** The point in the coordinates of the given component. */
  fun getPoint(target: Component): Point = Point(screenPoint).also { SwingUtilities.convertPointFromScreen(it, target) }

  private companion object {
    /** Stands for the screen: a component at the screen's origin. */
    val SCREEN: Component = Container()
  }
}

/** A rectangle given relative to a component. */
class RelativeRectangle(val component: Component, private val rectangle: java.awt.Rectangle) {
  val point: RelativePoint get() = RelativePoint(component, rectangle.location)
  val dimension: java.awt.Dimension get() = rectangle.size
}

/** A point at an offset from an anchor of the component (a corner, say). */
class AnchoredPoint(anchor: Anchor, component: Component, offset: Point = Point()) :
  RelativePoint(component, anchor.locate(component).apply { translate(offset.x, offset.y) }) {
  enum class Anchor(val locate: (Component) -> Point) {
    BOTTOM_LEFT({ Point(0, it.height) }),
  }
}
