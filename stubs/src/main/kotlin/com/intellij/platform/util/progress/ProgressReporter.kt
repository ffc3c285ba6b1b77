// Stand-in for the host platform's step-wise progress reporting: headless, each step just runs (no
// progress is shown, so its text goes nowhere).
package com.intellij.platform.util.progress

class ProgressReporter {
  suspend fun <T> indeterminateStep(text: String? = null, action: suspend () -> T): T = action()
}

suspend fun <T> reportProgress(action: suspend (ProgressReporter) -> T): T = action(ProgressReporter())
