// Stand-in for the host platform's base of progress indicators: cancelling one cancels its delegates.
package com.intellij.openapi.progress.util

import com.intellij.openapi.wm.ex.ProgressIndicatorEx
import java.util.concurrent.CopyOnWriteArrayList

open class AbstractProgressIndicatorExBase : ProgressIndicatorEx {
  private val delegates = CopyOnWriteArrayList<ProgressIndicatorEx>()

  @Volatile
  override var isCanceled: Boolean = false
    protected set

  override fun cancel() {
    if (isCanceled) return
    isCanceled = true
    delegates.forEach { it.cancel() }
  }

  override fun addStateDelegate(delegate: ProgressIndicatorEx) {
    delegates.add(delegate)
    if (isCanceled) delegate.cancel()
  }
}
