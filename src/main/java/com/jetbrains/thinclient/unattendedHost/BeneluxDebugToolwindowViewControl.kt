/*
 * Builds the debug tool window view for a lux panel and adds a port-forwarding widget above it.
 * The base panel comes from BeneluxViewControl, and the widget is added when the debugger model's
 * pfSessions map has an entry whose key matches this view's luxId.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.codeWithMe.model.getDebuggerModel
import com.jetbrains.ide.model.uiautomation.BeneluxDebugToolwindowView
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.portForwarding.ThinClientPortForwardingPanelWidget
import java.awt.BorderLayout
import javax.swing.JComponent

internal class BeneluxDebugToolwindowViewControl : ViewBinder<BeneluxDebugToolwindowView> {
  override fun bind(viewModel: BeneluxDebugToolwindowView, lifetime: Lifetime): JComponent {
    val panel = BeneluxViewControl().bind(viewModel, lifetime)

    val project = viewModel.projectId.toProject()
    getDebuggerModel(project.frontendProjectSession.protocolModel).pfSessions.view(lifetime) { lt, luxId, v ->
      if (luxId != viewModel.luxId) return@view
      // The widget's lifetime is the intersection of the entry lifetime and the binding lifetime,
      // so it ends when either ends.
      val portForwardingWidget = ThinClientPortForwardingPanelWidget(project, lt.intersect(lifetime), v)
      panel.add(portForwardingWidget, BorderLayout.NORTH)
    }
    return panel
  }
}
