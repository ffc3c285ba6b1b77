package com.jetbrains.rdclient.completion.summaryInfo

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupPositionManager
import java.awt.Rectangle
import javax.swing.JComponent

/**
 * Places a popup beside the lookup, level with its current item ([itemBounds], in the lookup's
 * coordinates), [gap] pixels away: on the first side, in the order given, with room for all of it,
 * else on the side with the most room.
 */
class SummaryInfoPositionAdjuster(private val itemBounds: Rectangle, private val lookupComponent: JComponent, private val gap: Int) {
  /** The popup's place on the screen, its size cut to the room there. */
  fun calculatePopupRectangle(popup: JBPopup, positions: Array<PopupPositionManager.Position>): Rectangle {
    // Lookup and screen are both in screen coordinates, so the sides can be compared directly.
    val lookup = Rectangle(lookupComponent.locationOnScreen, lookupComponent.size)
    val screen = lookupComponent.graphicsConfiguration.bounds
    val top = lookup.y + itemBounds.y
    val wanted = popup.content.preferredSize
    val places = positions.map { position ->
      val left = position == PopupPositionManager.Position.LEFT
      // Example: lookup at x=500 and 300 wide, screen 0–1920, gap 4: RIGHT has 1116 pixels and
      // LEFT 496, so a popup 400 wide fits on the right at x=804.
      val width = minOf(wanted.width, if (left) lookup.x - gap - screen.x else screen.x + screen.width - lookup.x - lookup.width - gap)
      // The height is cut to the room between the item's top and the bottom of the screen.
      Rectangle(if (left) lookup.x - gap - width else lookup.x + lookup.width + gap, top, width, minOf(wanted.height, screen.y + screen.height - top))
    }
    // Positions must not be empty, because maxBy throws when there are none.
    return places.firstOrNull { it.width == wanted.width } ?: places.maxBy { it.width }
  }

  /** Shows the popup at its place. */
  fun adjust(popup: JBPopup, positions: Array<PopupPositionManager.Position> = arrayOf(PopupPositionManager.Position.RIGHT, PopupPositionManager.Position.LEFT)) {
    popup.show(RelativePoint(calculatePopupRectangle(popup, positions).location))
  }
}
