package com.jetbrains.rd.ui.bindable.views.utils

import net.miginfocom.swing.MigLayout
import javax.swing.JPanel

/**
 * The panels that lay out backend controls.
 */
object BeComponents {
  /**
   * A panel with a grid layout and no insets of its own; [configure] sets the rows and columns up.
   */
  fun getNewGridInstance(configure: (MigLayout) -> Unit = {}): JPanel {
    // "ins 0" leaves the spacing to the parent; "novisualpadding" stops MigLayout from adding room
    // for visual bounds.
    val layout = MigLayout("ins 0, novisualpadding")
    configure(layout)
    // Not opaque, so the background of the parent shows through.
    return JPanel(layout).apply { isOpaque = false }
  }
}
