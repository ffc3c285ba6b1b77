// Stand-in for the host platform's list, scroll pane, tabbed pane and text components: the JDK's own.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListModel

open class JBList<T>(model: ListModel<T>) : JList<T>(model) {
  constructor() : this(DefaultListModel<T>())
}

open class JBScrollPane(view: Component?, vsbPolicy: Int, hsbPolicy: Int) : JScrollPane(view, vsbPolicy, hsbPolicy) {
  constructor(view: Component?) : this(view, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED)

  companion object {
    const val VERTICAL_SCROLLBAR_AS_NEEDED = javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
    const val HORIZONTAL_SCROLLBAR_AS_NEEDED = javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
    const val HORIZONTAL_SCROLLBAR_NEVER = javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
  }
}

open class JBTabbedPane : JTabbedPane()

open class JBTextField : JTextField()

open class JBTextArea : JTextArea()
