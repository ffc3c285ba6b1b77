// Stand-in for the protocol platform's helpers of backend-defined UI: the balloon side of a position,
// and a point kept inside a rectangle.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.ui.popup.Balloon
import com.jetbrains.ide.model.uiautomation.BePosition
import java.awt.Point
import java.awt.Rectangle

object BeUtil {
  fun toBalloonPosition(position: BePosition): Balloon.Position = when (position) {
    BePosition.TOP -> Balloon.Position.above
    BePosition.BOTTOM -> Balloon.Position.below
    BePosition.LEFT -> Balloon.Position.atLeft
    BePosition.RIGHT -> Balloon.Position.atRight
  }

  /** The nearest point of the rectangle. */
  fun fitTo(point: Point, rectangle: Rectangle): Point = Point(
    point.x.coerceIn(rectangle.x, rectangle.x + maxOf(rectangle.width - 1, 0)),
    point.y.coerceIn(rectangle.y, rectangle.y + maxOf(rectangle.height - 1, 0)),
  )
}
