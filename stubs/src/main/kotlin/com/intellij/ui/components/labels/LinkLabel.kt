// Stand-in for the host platform's link label: headless, a label that is never clicked.
package com.intellij.ui.components.labels

import javax.swing.Icon
import javax.swing.JLabel

/**
 * The listener is never stored or called, unlike the platform's link label, which calls it when
 * the label is clicked.
 */
class LinkLabel<T>(text: String, icon: Icon?, listener: (LinkLabel<T>, T?) -> Unit) : JLabel(text, icon, LEADING)
