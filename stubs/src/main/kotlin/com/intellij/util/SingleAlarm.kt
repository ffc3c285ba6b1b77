// Stand-in for the host platform's single alarm: one task, run on the UI thread once the delay after
// the last request has passed, unless the parent was disposed.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

class SingleAlarm private constructor(private val delayMillis: Int, parent: Disposable, private val task: () -> Unit) {
  private val alarm = Alarm()

  init {
    Disposer.register(parent) { alarm.cancelAllRequests() }
  }

  /** Drops the pending request and makes a new one: the task runs once the delay passes without another request. */
  fun cancelAndRequest() {
    alarm.cancelAllRequests()
    alarm.addRequest(Runnable(task), delayMillis)
  }

  companion object {
    @JvmStatic
    fun singleEdtAlarm(delay: Int, parentDisposable: Disposable, task: () -> Unit): SingleAlarm = SingleAlarm(delay, parentDisposable, task)
  }
}
