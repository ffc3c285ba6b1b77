package com.jetbrains.thinclient.lang

import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicScrollBarUI

/**
 * The look of a hidden scroll bar: it takes no room, so the snippet editor shows no horizontal bar.
 */
internal class RdInternalDialogUtilsBuildEditorClosure1x1x1 : BasicScrollBarUI() {
  /**
   * A zero preferred size lets the layout give the bar no room.
   */
  override fun getPreferredSize(c: JComponent?): Dimension = Dimension(0, 0)
}
