/*
 * Anchors a popup at the bottom-left corner of a component's visible area, for example at (0, 24)
 * when the visible rectangle is 24 pixels high.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.parts

import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import javax.swing.JComponent

fun positionForPopup(relative: JComponent): RelativePoint {
  return RelativePoint(relative, Point(0, relative.visibleRect.height))
}
