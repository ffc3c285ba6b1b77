// Stand-in for the remote-development platform's notice of the log categories traced: the host's
// debug-log settings tell it when the user changes them.
package com.jetbrains.rd.platform.diagnostics

import com.intellij.util.messages.Topic

interface LogTraceCategoriesListener {
  fun traceCategoriesUpdated(traceCategories: List<String>)

  companion object {
    @JvmField
    val TOPIC = Topic(LogTraceCategoriesListener::class.java)
  }
}
