// Stand-in for the host platform's message dialog: a question with a button for each option; the
// option chosen is the exit code (the first, "OK", is the default here).
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.BorderLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

open class MessageDialog(project: Project?, title: String, private val options: Array<String>, private val defaultOptionIndex: Int, private val icon: Icon?) :
  DialogWrapper(project) {
  init {
    this.title = title
    init()
  }

  /** The icon at the left; subclasses put their text in the centre. */
  protected fun createIconPanel(): JPanel = JPanel(BorderLayout()).apply { icon?.let { add(JLabel(it), BorderLayout.WEST) } }

  override fun createCenterPanel(): JComponent? = createIconPanel()

  override fun createActions(): Array<Action> = options.mapIndexed { index, option ->
    object : AbstractAction(option) {
      override fun actionPerformed(e: ActionEvent?) = close(index)
    }
  }.toTypedArray<Action>()

  override fun doOKAction() = close(defaultOptionIndex)
}
