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

  constructor(items: Collection<T>) : this(DefaultListModel<T>().apply { addAll(items) })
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

/** A scroll bar that may hold a leading component (added under "JB_SCROLL_BAR_LEADING_COMPONENT"). */
open class JBScrollBar : javax.swing.JScrollBar(VERTICAL)

open class JBTextField : JTextField()

open class JBTextArea : JTextArea()
