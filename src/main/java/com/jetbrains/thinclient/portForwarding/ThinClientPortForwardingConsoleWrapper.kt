/*
 * Wraps a console view so that a port-forwarding panel, built from the session's forwarding model,
 * sits above the console's own output. getComponent returns this combined panel, which is
 * assembled once at construction around the delegate's component.
 */
package com.jetbrains.thinclient.portForwarding

import com.intellij.execution.console.ConsoleViewWrapperBase
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

class ThinClientPortForwardingConsoleWrapper(delegate: ConsoleView,
                                             val project: Project,
                                             val lifetime: Lifetime,
                                             pfModel: SessionPortForwarding) : ConsoleViewWrapperBase(delegate) {
  private val myPortsPanelHolder = ThinClientPortForwardingPanelWidget(project, lifetime, pfModel)

  /**
   * Calls super.getComponent() because the override would return this field while it is still
   * uninitialized. myPortsPanelHolder is declared first, so it already exists when it is added
   * here.
   */
  private val combinedComponent = BorderLayoutPanel()
    .addToCenter(super.getComponent())
    .addToTop(myPortsPanelHolder)

  override fun getComponent(): JComponent {
    return combinedComponent
  }
}
