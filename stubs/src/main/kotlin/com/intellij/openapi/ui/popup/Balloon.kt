// Stand-in for the host platform's balloons: headless, a shown balloon is kept with the content it
// shows and the point it points at (where its tracker puts it), until it is hidden or its fade-out
// time passes; its listeners are told when it closes.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.PositionTracker
import java.awt.Color
import java.awt.Dimension
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.Timer

class Balloon internal constructor(val content: JComponent, val fillColor: Color?, val borderColor: Color?, private val fadeoutTime: Long) {
  enum class Position { below, above, atLeft, atRight }

  private val listeners = CopyOnWriteArrayList<JBPopupListener>()
  private var tracker: PositionTracker<Balloon>? = null

  /** Where the balloon points, while it is shown. */
  var target: RelativePoint? = null
    private set

  val preferredSize: Dimension get() = content.preferredSize

  fun addListener(listener: JBPopupListener) = listeners.add(listener)

  fun show(target: RelativePoint, position: Position) {
    this.target = target
    shown.add(this)
    if (fadeoutTime > 0) Timer(fadeoutTime.toInt()) { hide() }.apply { isRepeats = false }.start()
  }

  /** Shows the balloon where the tracker puts it, and follows it there on each revalidation. */
  fun show(tracker: PositionTracker<Balloon>, position: Position) {
    this.tracker = tracker
    show(tracker.recalculateLocation(this), position)
  }

  /** Lays the balloon out again: it goes where its tracker puts it now. */
  fun revalidate() {
    if (this in shown) tracker?.let { target = it.recalculateLocation(this) }
  }

  fun hide() {
    if (!shown.remove(this)) return
    listeners.forEach { it.onClosed(LightweightWindowEvent(this, false)) }
  }

  companion object {
    /** The balloons shown and not hidden, oldest first. */
    val shown: MutableList<Balloon> = CopyOnWriteArrayList()
  }
}

/** Builds a balloon; headless, the settings of its look and of the clicks it takes have no effect. */
class BalloonBuilder internal constructor(private val content: JComponent) {
  private var fillColor: Color? = null
  private var borderColor: Color? = null
  private var fadeoutTime = 0L
  private var disposable: Disposable? = null

  fun setAnimationCycle(time: Int): BalloonBuilder = this
  fun setFillColor(color: Color): BalloonBuilder = apply { fillColor = color }
  fun setBorderColor(color: Color): BalloonBuilder = apply { borderColor = color }

  /** The balloon hides itself this many milliseconds after it shows (0: never). */
  fun setFadeoutTime(time: Long): BalloonBuilder = apply { fadeoutTime = time }

  /** The balloon hides when the disposable is disposed. */
  fun setDisposable(disposable: Disposable): BalloonBuilder = apply { this.disposable = disposable }

  fun setShowCallout(show: Boolean): BalloonBuilder = this
  fun setCloseButtonEnabled(enabled: Boolean): BalloonBuilder = this
  fun setClickHandler(listener: java.awt.event.ActionListener, closeOnClick: Boolean): BalloonBuilder = this
  fun setDialogMode(dialogMode: Boolean): BalloonBuilder = this
  fun setTitle(title: String?): BalloonBuilder = this
  fun setShadow(shadow: Boolean): BalloonBuilder = this
  fun setSmallVariant(small: Boolean): BalloonBuilder = this
  fun setBlockClicksThroughBalloon(block: Boolean): BalloonBuilder = this
  fun setRequestFocus(requestFocus: Boolean): BalloonBuilder = this
  fun setHideOnFrameResize(hide: Boolean): BalloonBuilder = this
  fun setHideOnLinkClick(hide: Boolean): BalloonBuilder = this
  fun setHideOnAction(hide: Boolean): BalloonBuilder = this
  fun setHideOnClickOutside(hide: Boolean): BalloonBuilder = this
  fun setHideOnKeyOutside(hide: Boolean): BalloonBuilder = this

  fun createBalloon(): Balloon = Balloon(content, fillColor, borderColor, fadeoutTime).also { balloon ->
    disposable?.let { Disposer.register(it) { balloon.hide() } }
  }
}
