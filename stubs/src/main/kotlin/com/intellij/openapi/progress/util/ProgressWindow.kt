// Stand-in for the host platform's progress window: creating one tells the listeners.
package com.intellij.openapi.progress.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

class ProgressWindow(val title: String) {
  init {
    ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).progressWindowCreated(this)
  }

  interface Listener {
    fun progressWindowCreated(pw: ProgressWindow)
  }

  companion object {
    @JvmField
    val TOPIC = Topic(Listener::class.java)
  }
}
