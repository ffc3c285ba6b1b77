// Stand-in for the host platform's low-memory watchers: the JVM here never reports low memory, so a
// registered action waits until its watcher is stopped.
package com.intellij.openapi.util

class LowMemoryWatcher private constructor() {
  fun stop() {}

  companion object {
    @JvmStatic
    fun register(action: Runnable): LowMemoryWatcher = LowMemoryWatcher()
  }
}
