// Stand-in for the host platform's message service: headless, the first option is chosen.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, message: String, title: String, options: Array<String>, icon: Icon?, doNotAskOption: DoNotAskOption?): Int {
    println("[$title] $message ${options.toList()}")
    return 0
  }

  companion object {
    private val instance = MessagesService()

    @JvmStatic
    fun getInstance(): MessagesService = instance
  }
}
