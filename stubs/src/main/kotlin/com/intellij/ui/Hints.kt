// Stand-in for the host platform's lightweight hints: a component shown by a point (headless, only
// marked as shown there), and the listeners told when it is hidden; and how a hint looks.
package com.intellij.ui

import com.intellij.openapi.editor.Editor
import com.intellij.ui.awt.RelativePoint
import java.awt.Color
import java.awt.Point
import java.util.EventListener
import java.util.EventObject
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface HintListener : EventListener {
  fun hintHidden(event: EventObject)
}

open class LightweightHint(val component: JComponent) {
  private val listeners = CopyOnWriteArrayList<HintListener>()

  var isVisible: Boolean = false
    private set
  var location: RelativePoint? = null
    private set

  fun addHintListener(listener: HintListener) = listeners.add(listener)
  fun removeHintListener(listener: HintListener) = listeners.remove(listener)

  fun show(point: RelativePoint) {
    location = point
    isVisible = true
  }

  /** Shows the hint at (x, y) of the parent component, as the hint says. */
  open fun show(parentComponent: JComponent, x: Int, y: Int, focusBackComponent: JComponent?, hintHint: HintHint) {
    show(RelativePoint(parentComponent, Point(x, y)))
  }

  fun hide() {
    if (!isVisible) return
    isVisible = false
    listeners.forEach { it.hintHidden(EventObject(this)) }
  }
}

/** How a hint shows in an editor: its colours and whether it shows at once. */
class HintHint(val editor: Editor, val point: Point) {
  var textBackground: Color? = null
    private set
  var borderColor: Color? = null
    private set
  var isShowImmediately: Boolean = false
    private set
  var borderInsets: java.awt.Insets = java.awt.Insets(5, 8, 5, 8)
    private set
  /** Whether only an explicit call hides the hint. */
  var isExplicitClose: Boolean = false
    private set

  fun setTextBg(color: Color): HintHint = apply { textBackground = color }
  var isContentActive: Boolean = true
    private set
  fun setContentActive(active: Boolean): HintHint = apply { isContentActive = active }
  fun setBorderColor(color: Color): HintHint = apply { borderColor = color }
  fun setShowImmediately(value: Boolean): HintHint = apply { isShowImmediately = value }
  fun setBorderInsets(insets: java.awt.Insets): HintHint = apply { borderInsets = insets }
  fun setExplicitClose(value: Boolean): HintHint = apply { isExplicitClose = value }
}
