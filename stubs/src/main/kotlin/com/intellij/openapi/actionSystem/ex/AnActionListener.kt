// Stand-in for the host platform's action listener: told before an action runs and before a typed
// character goes into an editor.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.util.messages.Topic

interface AnActionListener {
  fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {}

  fun beforeEditorTyping(c: Char, dataContext: DataContext) {}

  companion object {
    @JvmField
    val TOPIC = Topic(AnActionListener::class.java)
  }
}
