// Stand-in for the host platform's detector of screen changes (added, removed or rescaled displays).
// Headless, there are no screens, so no change is ever detected; listeners are kept all the same.
package com.intellij.ide

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList

@Service
class DisplayChangeDetector {
  private val listeners = CopyOnWriteArrayList<Listener>()

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  fun removeListener(listener: Listener) {
    listeners.remove(listener)
  }

  fun interface Listener {
    fun displayChanged()
  }

  companion object {
    @JvmStatic
    fun getInstance(): DisplayChangeDetector = service()
  }
}
