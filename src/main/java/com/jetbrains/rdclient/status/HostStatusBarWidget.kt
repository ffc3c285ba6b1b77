package com.jetbrains.rdclient.status

import com.intellij.openapi.wm.StatusBarWidget

/**
 * A widget of the host's status bar shown on the client through the presentation made from its
 * model.
 */
internal class HostStatusBarWidget(
  private val widgetId: String,
  private val presentation: StatusBarWidget.WidgetPresentation,
) : StatusBarWidget {
  /**
   * The host's widget id; the status bar keys this widget by it.
   */
  override fun ID(): String = widgetId

  /**
   * Always the presentation given at construction; none is built here.
   */
  override fun getPresentation(): StatusBarWidget.WidgetPresentation = presentation
}
