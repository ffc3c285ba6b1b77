// Stand-in for the host platform's tracking of the editors the user works in (descriptor:
// projectListeners, topic EditorTrackerListener).
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic
import java.util.EventListener

interface EditorTrackerListener : EventListener {
  fun activeEditorsChanged(activeEditors: List<Editor>)

  companion object {
    @JvmField
    val TOPIC = Topic(EditorTrackerListener::class.java)
  }
}
