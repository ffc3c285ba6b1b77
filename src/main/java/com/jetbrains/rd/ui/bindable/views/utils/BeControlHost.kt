package com.jetbrains.rd.ui.bindable.views.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * A panel that shows the view of the control a property holds, and of each control that replaces it.
 */
class BeControlHost : JPanel(BorderLayout()) {
  /**
   * Not opaque, so the parent's background shows behind the hosted view.
   */
  init {
    isOpaque = false
  }

  /**
   * Shows the view of each control of the property (nothing for null), each for as long as it is the
   * property's value; [onContentChanged] runs each time a new control replaces the one shown.
   */
  fun bind(lifetime: Lifetime, control: IPropertyView<BeControl?>, onContentChanged: () -> Unit) {
    // The first call only shows the starting control, so onContentChanged runs only for later
    // replacements.
    var bound = false
    control.view(lifetime) { controlLifetime, beControl ->
      removeAll()
      // The view is bound to the control's own lifetime, which ends when the property moves on, so
      // the old view's bindings end with it.
      if (beControl != null) add(beControl.getView(controlLifetime), BorderLayout.CENTER)
      revalidate()
      repaint()
      if (bound) onContentChanged()
      bound = true
    }
  }
}
