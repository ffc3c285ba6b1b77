package com.jetbrains.thinclient.find

import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase

/**
 * Follows the Find popup's progress of a search: when the search is cancelled (a new query, the popup
 * closed), the backend's session ends and the thread waiting for it is released.
 */
internal class ThinClientFindAndReplaceExecutorFindUsagesClosure(
  private val host: ThinClientFindInProjectHost,
  private val locker: Object
) : AbstractProgressIndicatorExBase() {
  override fun cancel() {
    super.cancel()
    host.terminate()
    // notify throws unless the lock's monitor is held; it wakes one thread waiting on the lock.
    synchronized(locker) {
      locker.notify()
    }
  }
}
