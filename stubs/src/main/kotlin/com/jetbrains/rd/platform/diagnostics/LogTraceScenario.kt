// Stand-in for the remote-development platform's trace scenarios: named sets of log categories
// that are traced together.
package com.jetbrains.rd.platform.diagnostics

import java.util.concurrent.CopyOnWriteArraySet

open class LogTraceScenario(vararg categories: String) {
  private val all = CopyOnWriteArraySet(categories.toList())

  val categories: Set<String> get() = all

  fun extend(vararg categories: String) {
    all.addAll(categories)
  }
}

object RdLogTraceScenarios {
  object Documents : LogTraceScenario()
  object Editors : LogTraceScenario()
  object Completion : LogTraceScenario()
  object Protocol : LogTraceScenario()
}
