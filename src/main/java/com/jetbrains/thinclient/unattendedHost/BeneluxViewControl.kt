/*
 * Wraps a lux panel from LuxClientService in a BorderLayoutPanel and keeps the lux model and the
 * view model in sync. On the first addNotify it marks the model visible, and on the first layout
 * it pushes the Swing size into the model when the frontend owns layout. When the lux panel
 * arrives, it is placed in the center. Changes to its preferred, minimum or maximum size then
 * resize the enclosing popup, and its visibility is mirrored into the view model.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.ui.bindableUi.views.utils.resizeParentPopup
import com.jetbrains.thinclient.lux.LuxClientService
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import javax.swing.JComponent

internal class BeneluxViewControl : ViewBinder<BeneluxView> {
  private val logger = logger<BeneluxViewControl>()
  /**
   * Separate category whose trace level also logs a Throwable, recording the call stack of whoever
   * changes model state.
   */
  private val paranoidLogger = logger("paranoid#${BeneluxViewControl::class.java.name}")

  override fun bind(viewModel: BeneluxView, lifetime: Lifetime): JComponent {
    val panel = object : BorderLayoutPanel() {
      // One-shot flags, so visibility and size are pushed only on the first attach and the first
      // layout, not on each later re-add or relayout.
      private var firstLayout = true
      private var firstShown = true

      // Looked up on every access rather than cached, so it is null until the service knows a
      // component with this luxId.
      private val model: LxPanel?
        get() = LuxClientService.instance.getComponentById(viewModel.luxId)?.panel?.model

      override fun addNotify() {
        super.addNotify()
        if (firstShown) {
          model?.let {
            if (logger.isTraceEnabled) logger.trace("Set visibility. Old value: ${it.visible.valueOrNull}. New value: true. Node: ${it.location}")
            if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
            it.visible.set(true)
          }
          // Cleared even when the model was null, so a later attach never retries setting
          // visibility.
          firstShown = false
        }
      }

      override fun doLayout() {
        super.doLayout()
        if (!firstLayout) return

        val model = model
        // Only a Frontend layout source takes its size from Swing; for any other source the model
        // size is left alone.
        if (model != null && model.layoutSource == LuxLayoutSource.Frontend) {
          if (logger.isTraceEnabled) logger.trace("Set size. Old value: ${model.size.valueOrNull}. New value: ${size.toLx()}. Node: ${model.location}")
          model.size.set(size.toLx())
        }

        firstLayout = false
      }

      override fun toString(): String {
        return "BeneluxView(luxId=${viewModel.luxId})"
      }
    }
    panel.putClientProperty("EnableIMEForwardingInPopup", true)
    // In a headless environment the panel is returned empty, with no lux subscription.
    if (application.isHeadlessEnvironment) return panel

    LuxClientService.instance.viewPanel(lifetime, viewModel.luxId) { _, luxPanel ->
      panel.add(luxPanel, BorderLayout.CENTER)

      // A panel with no parent has no real size yet, so the initial size is pushed only when it is
      // already in a container.
      if (panel.parent != null && luxPanel.model.layoutSource == LuxLayoutSource.Frontend) {
        if (logger.isTraceEnabled) logger.trace("Set size. Old value: ${luxPanel.model.size.valueOrNull}. New value: ${panel.size.toLx()}. Node: ${luxPanel.model.location}")
        if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
        luxPanel.model.size.set(panel.size.toLx())
      }

      // On a preferred-size change the model gets the panel's current size, not the new preferred
      // value, and then the parent popup is resized and repositioned.
      luxPanel.model.preferredSize.advise(lifetime) {
        if (logger.isTraceEnabled) {
          logger.trace("Received and set size. Old value: ${luxPanel.model.size.valueOrNull}. New value: ${panel.size.toLx()}. Node: ${luxPanel.model.location}")
        }
        luxPanel.model.size.set(panel.size.toLx())
        resizeParentPopup(panel, adjustPosition = true, adjustSize = true)
      }
      luxPanel.model.maximumSize.advise(lifetime) {
        if (logger.isTraceEnabled) logger.trace("Received maximumSize: $it. Node: ${luxPanel.model.location}") 
        resizeParentPopup(panel, adjustPosition = true, adjustSize = true)
      }
      luxPanel.model.minimumSize.advise(lifetime) {
        if (logger.isTraceEnabled) logger.trace("Received minimumSize: $it. Node: ${luxPanel.model.location}") 
        resizeParentPopup(panel, adjustPosition = true, adjustSize = true)
      }
      luxPanel.model.visible.advise(lifetime) {
        // The boolean is mapped so that true gives Visible and false gives Collapsed.
        val visibility = if (it) ControlVisibility.Visible else ControlVisibility.Collapsed
        if (logger.isTraceEnabled) logger.trace("Received and set visibility. Old value: ${luxPanel.model.visible.valueOrNull}. New value: $visibility. Node: ${luxPanel.model.location}") 
        viewModel.visible.set(visibility)
      }
    }

    return panel
  }
}
