// Stand-in for the protocol platform's focus binding of backend-defined editors: the model's focus
// property and the component's focus follow each other.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeEditor
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import javax.swing.JComponent

fun BeEditor.bindFocusBothWays(lifetime: Lifetime, component: JComponent) {
  focus.advise(lifetime) { if (it && !component.hasFocus()) component.requestFocusInWindow() }
  val listener = object : FocusListener {
    override fun focusGained(e: FocusEvent) = focus.set(true)
    override fun focusLost(e: FocusEvent) = focus.set(false)
  }
  component.addFocusListener(listener)
  lifetime.onTermination { component.removeFocusListener(listener) }
}

/** The component takes the focus when the control is given it. */
fun com.jetbrains.ide.model.uiautomation.BeControl.bindFocus(lifetime: Lifetime, component: JComponent) {
  focus.advise(lifetime) { if (it && !component.hasFocus()) component.requestFocusInWindow() }
}
