/*
 * Project-level message bus topic. Listeners receive a backend and its new connected flag, and the
 * callback does nothing by default.
 */
package com.jetbrains.rdclient.services

import com.intellij.util.messages.Topic

interface IdeBackendListener {

  fun isConnectedChanged(backend: IdeBackend, isConnected: Boolean) {
  }

  companion object {
    @Topic.ProjectLevel
    val TOPIC = Topic(IdeBackendListener::class.java)
  }
}
