/*
 * Mirrors an LxFrame model onto a dialog and controls how the dialog is shown or hidden. It
 * extends the window adapter with frame-specific behaviour. init keeps the base position, focus
 * and disposal subscriptions, then pushes each resizable and title value from the model into the
 * dialog. setVisible hides the dialog's window directly. Showing first makes the panel visible,
 * then may queue a short pause on the event thread under the X toolkit, and finally opens the
 * dialog through the protocol helper.
 */
package com.jetbrains.thinclient.lux.adapter

import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ui.StartupUiUtil
import com.jetbrains.rd.ide.model.LxFrame
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.protocol.showProtocolBasedDialog
import com.jetbrains.thinclient.lux.swing.LuxFrontendDialogBase
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.util.concurrent.locks.LockSupport
import javax.swing.SwingUtilities
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class LuxFrontendFrameAdapter(
  lifetime: Lifetime,
  private val frameModel: LxFrame,
  panel: LuxFrontendPanel,
  private val frame: LuxFrontendDialogBase,
) : LuxFrontendWindowAdapter(lifetime, panel, frame.window, frameModel) {
  /**
   * The base subscriptions are registered before the frame ones. Every advise is tied to lifetime,
   * so updates stop reaching the dialog once it ends.
   */
  override fun init() = super.init().let {
    frameModel.resizable.advise(lifetime) {
      if (logger.isTraceEnabled)
        logger.trace("Received resizable: $it. Node: ${frameModel.location}")

      frame.isResizable = it
    }

    frameModel.title.advise(lifetime) {
      if (logger.isTraceEnabled)
        logger.trace("Received title: $it. Node: ${frameModel.location}")
      frame.title = it
    }
  }

  override fun setVisible(v: Boolean) {
    if (logger.isTraceEnabled) {
      logger.trace("Set visible. Old value: ${model.visible.valueOrNull}. New value: $v. Node: ${model.location}")
    }
    if (paranoidLogger.isTraceEnabled) {
      // Logging a fresh Throwable records the caller's stack trace, only when paranoid tracing is
      // on.
      paranoidLogger.trace(Throwable())
    }
    // Hiding hides the dialog window; showing goes through the protocol helper below.
    if (!v) {
      frame.window.isVisible = false
    }
    if (v) {
      panel.isVisible = true
      if (StartupUiUtil.isXToolkit()) {
        // The delay is read from the registry with a default of 50 and clamped to 0–1000, so a
        // missing key gives 50 ms.
        val delay = Registry.intValue("lux.dialog.wait.time.ms", 50, 0, 1000).toDuration(DurationUnit.MILLISECONDS)
        // The parked task blocks the event thread for that delay when it is reached, so events
        // queued after it wait that long.
        SwingUtilities.invokeLater {
          LockSupport.parkNanos(delay.inWholeNanoseconds)
        }
      }
      frame.showProtocolBasedDialog()
    }
  }
}
