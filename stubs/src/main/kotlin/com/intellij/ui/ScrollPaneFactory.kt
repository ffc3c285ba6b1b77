// Stand-in for the host platform's scroll panes: the JDK's own.
package com.intellij.ui

import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JScrollPane

object ScrollPaneFactory {
  @JvmStatic
  fun createScrollPane(view: Component, withoutBorder: Boolean): JScrollPane =
    JScrollPane(view).apply { if (withoutBorder) border = BorderFactory.createEmptyBorder() }
}
