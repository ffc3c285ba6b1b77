// Stand-in for the host platform's progress indicators that pass their state on to delegates.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.progress.ProgressIndicator

interface ProgressIndicatorEx : ProgressIndicator {
  fun cancel()

  /** The delegate is told of this indicator's changes (its cancelling). */
  fun addStateDelegate(delegate: ProgressIndicatorEx)
}
