/*
 * Status bar widget that shows the connection state as text. install subscribes, on the EDT, to
 * the project's diagnostics connection state and rewrites the panel on each change. It shows the
 * direct and UI-thread ping values when connected and the state's status string otherwise. dispose
 * terminates a lifetime nested in the project lifetime.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.impl.status.TextPanel
import com.intellij.platform.frontend.split.connection.diagnostics.ThinClientConnectionState
import com.intellij.util.ModalityUiUtil
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.diagnostics.ThinClientDiagnosticsService
import javax.swing.JComponent

internal class ThinClientConnectionIndicator(private val project: Project) : CustomStatusBarWidget {
  private val lifetimeDef = project.getLifetime().createNested()
  /**
   * Created on first access, from getComponent or from the first state update.
   */
  private val myComponent: TextPanel by lazy { TextPanel() }

  override fun ID(): String = ThinClientConnectionIndicatorFactory.ID

  override fun install(statusBar: StatusBar) {
    // ModalityState.any() lets the subscription start on the EDT even while a modal dialog is
    // open.
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.any()) {
      ThinClientDiagnosticsService.getInstance(project).connectionState.advise (project.getLifetime()) { connectionState ->
        runInEdt {
          val statusValue =
            if (connectionState is ThinClientConnectionState.Connected) {
              PlatformFrontendSplitBundle.message("status.bar.text.ping.value", connectionState.directPing, connectionState.uiThreadPing)
            }
            else
              connectionState.toStatusString()

          myComponent.text = (PlatformFrontendSplitBundle.message("status.bar.text.ping.label", statusValue))
        }
      }
    }
  }

  override fun dispose() {
    lifetimeDef.terminate()
  }

  override fun getComponent(): JComponent {
    return myComponent
  }
}
