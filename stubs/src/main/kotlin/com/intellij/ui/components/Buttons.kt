// Stand-in for the host platform's check boxes, radio buttons and labels: the JDK's own.
package com.intellij.ui.components

import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JRadioButton

open class JBCheckBox(text: String?) : JCheckBox(text)

open class JBRadioButton(text: String?) : JRadioButton(text)

open class JBLabel(text: String) : JLabel(text)
