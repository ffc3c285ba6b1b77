/*
 * Sends each focus change of one client frame to the backend over the model's transferEvent
 * signal. The AWT event is converted to its Lx form first, and the frame's name is logged on each
 * send.
 */
package com.jetbrains.thinclient.services

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.jetbrains.rd.ide.model.IdeFrameSynchronizerModel
import com.jetbrains.rd.platform.codeWithMe.lux.util.toLx
import com.jetbrains.thinclient.lux.LuxClientService
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

// The frame's window listener of FrontendIdeFrameSynchronizer.connectIdeFrame: focus gained and
// lost go to the backend's frame, as its sendWindowEvent does.
internal class FrontendIdeFrameSynchronizerConnectIdeFrameWindowListenerClosure(
  private val frame: IdeFrameImpl,
  private val model: IdeFrameSynchronizerModel,
) : WindowFocusListener {
  override fun windowGainedFocus(e: WindowEvent) = sendWindowEvent(e)

  override fun windowLostFocus(e: WindowEvent) = sendWindowEvent(e)

  private fun sendWindowEvent(e: WindowEvent) {
    logger.info("Sending window event $e to IdeFrame ${frame.name}")
    // The lambda turns each window the event names into a reference through
    // LuxClientService.wrapWindowToLxRef, so the backend can match it to its own window.
    model.transferEvent.fire(e.toLx { LuxClientService.wrapWindowToLxRef(it) })
  }

  private companion object {
    /**
     * Logs under FrontendIdeFrameSynchronizer's class, so these lines appear with that class's
     * log.
     */
    val logger = Logger.getInstance(FrontendIdeFrameSynchronizer::class.java)
  }
}
