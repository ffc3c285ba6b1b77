// Stand-in for the host platform's merging queue: updates queued within the merging time span run
// together on the event thread; a queued update that a newer one can eat is dropped, then a new
// update that a queued one can eat is not queued.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.EventQueue
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.Timer

abstract class Update(val identity: Any) : Runnable {
  /** Whether this update makes the other one needless (it takes the other's work into its own). */
  open fun canEat(update: Update): Boolean = false
}

class MergingUpdateQueue @JvmOverloads constructor(
  val name: String,
  mergingTimeSpan: Int,
  isActive: Boolean,
  modalityStateComponent: JComponent?,
  parent: Disposable? = null,
) : Disposable {
  private val pending = ArrayList<Update>()
  private val timer = Timer(mergingTimeSpan) { flush() }.apply { isRepeats = false }
  @Volatile
  private var disposed = false

  var mergingTimeSpan: Int = mergingTimeSpan
    @JvmName("mergingTimeSpan") get
    @JvmName("changeMergingTimeSpan") set(value) {
      field = value
      timer.initialDelay = value
    }

  init {
    if (parent != null) Disposer.register(parent, this)
  }

  fun setMergingTimeSpan(timeSpan: Int) {
    mergingTimeSpan = timeSpan
  }

  val isEmpty: Boolean get() = synchronized(pending) { pending.isEmpty() }

  fun queue(update: Update) {
    if (disposed) return
    synchronized(pending) {
      pending.removeAll { update.canEat(it) }
      if (pending.any { it.canEat(update) }) return
      // Two updates with equal identity both stay queued here, while the platform's queue keeps
      // only the newer one.
      pending.add(update)
    }
    EventQueue.invokeLater { if (!disposed) timer.restart() }
  }

  /** Runs the pending updates now, in the calling thread. */
  fun flush() {
    val updates = synchronized(pending) { pending.toList().also { pending.clear() } }
    updates.forEach { it.run() }
  }

  override fun dispose() {
    disposed = true
    synchronized(pending) { pending.clear() }
    EventQueue.invokeLater { timer.stop() }
  }

  companion object {
    /** Updates run under any modality. */
    @JvmField
    val ANY_COMPONENT: JComponent = JPanel()
  }
}
