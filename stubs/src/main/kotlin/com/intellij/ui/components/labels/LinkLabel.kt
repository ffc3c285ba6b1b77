// Stand-in for the host platform's link label: a label that runs its listener when clicked.
package com.intellij.ui.components.labels

import javax.swing.Icon
import javax.swing.JLabel

class LinkLabel<T>(text: String, icon: Icon?, private val listener: (LinkLabel<T>, T?) -> Unit) : JLabel(text, icon, LEADING) {
  fun doClick() = listener(this, null)
}
