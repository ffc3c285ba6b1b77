// Stand-in for the host platform's console wrapper: it stands for the console it wraps.
package com.intellij.execution.console

import com.intellij.execution.ui.ConsoleView
import javax.swing.JComponent

open class ConsoleViewWrapperBase(val delegate: ConsoleView) : ConsoleView {
  override fun getComponent(): JComponent = delegate.getComponent()

  override fun print(text: String, contentType: com.intellij.execution.ui.ConsoleViewContentType) = delegate.print(text, contentType)
}
