package com.jetbrains.rd.ui.bindable.views.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/**
 * Binds what every control has to the component that shows it: the component is known as the
 * control's view, and is visible while the control is.
 */
fun BeControl.bindDefaultProperties(lifetime: Lifetime, component: JComponent) {
  // Registered only for the lifetime, so the mapping from control to component ends with it.
  ConverterStorage.getAppInstance().storeComponent(component, this, lifetime)
  // Any value but Visible hides the component.
  visible.advise(lifetime) { component.isVisible = it == ControlVisibility.Visible }
}
