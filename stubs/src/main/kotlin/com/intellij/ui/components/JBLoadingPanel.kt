// Stand-in for the host platform's loading panel: it shows a loading mark until its content is there.
package com.intellij.ui.components

import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class JBLoadingPanel(manager: LayoutManager?, parent: Disposable) : JPanel(BorderLayout()) {
  /** Where the content goes. */
  val contentPanel = JPanel(manager)
  private val loadingLabel = JLabel("Loading...")

  init {
    super.add(contentPanel, BorderLayout.CENTER, -1)
  }

  private val isLoading: Boolean get() = loadingLabel.parent != null

  fun startLoading() {
    if (!isLoading) super.add(loadingLabel, BorderLayout.NORTH, -1)
  }

  fun stopLoading() {
    remove(loadingLabel)
  }

  /** Content added to the panel goes to its content panel. */
  override fun addImpl(comp: java.awt.Component, constraints: Any?, index: Int) {
    if (comp === contentPanel || comp === loadingLabel) super.addImpl(comp, constraints, index) else contentPanel.add(comp, constraints, index)
  }
}
