// Stand-in for the host platform's guard of slow operations on the UI thread: headless, nothing is
// measured, a section only marks where the code knows it may be slow.
package com.intellij.util

object SlowOperations {
  fun knownIssue(ytIssue: String): AutoCloseable = AutoCloseable {}
}
