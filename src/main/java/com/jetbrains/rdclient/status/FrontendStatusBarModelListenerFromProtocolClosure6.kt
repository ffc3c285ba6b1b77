package com.jetbrains.rdclient.status

import com.intellij.openapi.wm.CustomStatusBarWidget
import javax.swing.JComponent

// The widget of a host widget whose content is a backend-defined control: it shows that control's view.
internal class FrontendStatusBarModelListenerFromProtocolClosure6(
  private val widgetId: String,
  private val component: JComponent,
) : CustomStatusBarWidget {
  /**
   * The host's widget id; the status bar keys this widget by it.
   */
  override fun ID(): String = widgetId

  /**
   * Always the backend control's view given at construction.
   */
  override fun getComponent(): JComponent = component
}
