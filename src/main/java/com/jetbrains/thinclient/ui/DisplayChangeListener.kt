package com.jetbrains.thinclient.ui

import com.intellij.ide.DisplayChangeDetector
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Calls listener on display changes while lifetime lives; bracketIfAlive registers only if still
 * alive and unregisters on termination.
 */
internal fun addDisplayChangeListener(lifetime: Lifetime, listener: () -> Unit) {
  val changeDetector = DisplayChangeDetector.getInstance()
  val changeListener = DisplayChangeDetector.Listener { listener() }
  lifetime.bracketIfAlive({
    changeDetector.addListener(changeListener)
  }, {
    changeDetector.removeListener(changeListener)
  })
}
