// Stand-in for the host platform's balloons: headless, a shown balloon is kept with the content it
// shows and the point it points at, until it is hidden.
package com.intellij.openapi.ui.popup

import com.intellij.ui.awt.RelativePoint
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class Balloon internal constructor(val content: JComponent, val fillColor: Color?, val borderColor: Color?) {
  enum class Position { below, above, atLeft, atRight }

  fun show(target: RelativePoint, position: Position) {
    shown.add(this)
  }

  fun hide() {
    shown.remove(this)
  }

  companion object {
    /** The balloons shown and not hidden, oldest first. */
    val shown: MutableList<Balloon> = CopyOnWriteArrayList()
  }
}

class BalloonBuilder internal constructor(private val content: JComponent) {
  private var fillColor: Color? = null
  private var borderColor: Color? = null

  /** How long the balloon takes to appear; headless, it appears at once. */
  fun setAnimationCycle(time: Int): BalloonBuilder = this

  fun setFillColor(color: Color): BalloonBuilder = apply { fillColor = color }

  fun setBorderColor(color: Color): BalloonBuilder = apply { borderColor = color }

  fun createBalloon(): Balloon = Balloon(content, fillColor, borderColor)
}
