// Stand-in for the host platform's message dialogs: headless, a dialog is printed and answered
// with its default choice.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

object Messages {
  @JvmStatic
  fun showErrorDialog(project: Project?, message: String, title: String) = println("[$title] $message")

  @JvmStatic
  fun showErrorDialog(message: String, title: String) = showErrorDialog(null, message, title)

  @JvmStatic
  fun showWarningDialog(message: String?, title: String) = println("[$title] $message")
}

interface DoNotAskOption {
  fun rememberChoice(isSelected: Boolean, exitCode: Int)

  abstract class Adapter : DoNotAskOption
}

object MessageDialogBuilder {
  class Message(private val title: String, private val message: String) {
    private var buttons: List<String> = emptyList()
    private var defaultButton: String? = null

    fun buttons(vararg buttons: String) = apply { this.buttons = buttons.toList() }
    fun defaultButton(button: String?) = apply { defaultButton = button }
    fun focusedButton(button: String?) = this
    fun doNotAsk(option: DoNotAskOption?) = this

    /** The text of the button chosen. */
    fun show(): String? {
      println("[$title] $message $buttons")
      return defaultButton ?: buttons.firstOrNull()
    }
  }
}
