// Stand-in for the host platform's position trackers: where a popup or balloon goes, computed again
// whenever it is laid out.
package com.intellij.util.ui

import com.intellij.ui.awt.RelativePoint
import java.awt.Component

abstract class PositionTracker<T>(val component: Component) {
  abstract fun recalculateLocation(target: T): RelativePoint
}
