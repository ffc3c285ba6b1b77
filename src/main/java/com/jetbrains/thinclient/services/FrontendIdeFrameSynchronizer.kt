/*
 * Mirrors a project's IDE frame position and size into a protocol model. syncProject connects at
 * once if the project already has a frame. Otherwise it listens on the application message bus
 * until that project's frame is activated, then disconnects and connects once. connectIdeFrame
 * sends the current location and size immediately, then attaches listeners that resend them on
 * every move or resize. It also attaches a window focus listener built from the same frame and
 * model.
 */
package com.jetbrains.thinclient.services

import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.ProjectFrameHelper
import com.intellij.util.application
import com.jetbrains.rd.ide.model.IdeFrameSynchronizerModel
import com.jetbrains.rd.ide.model.ideFrameSynchronizerModel
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.platform.codeWithMe.lux.util.toLx
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.lux.LuxClientService
import java.awt.Dimension
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowEvent

object FrontendIdeFrameSynchronizer {
  private val logger = Logger.getInstance(FrontendIdeFrameSynchronizer::class.java)

  fun syncProject(project: Project) {
    val ideFrame = WindowManager.getInstance().getIdeFrame(project)
    if (ideFrame != null) {
      connectIdeFrame(ideFrame, project)
    } else {
      // The frame is not there yet, so wait until the project's frame gets activated
      val connection = application.messageBus.connect()
      connection.subscribe<ApplicationActivationListener>(ApplicationActivationListener.TOPIC, object : ApplicationActivationListener {
        override fun applicationActivated(ideFrame: IdeFrame) {
          // Activations of other projects' frames are ignored, and the subscription stays open
          // until this project's frame is activated.
          if (ideFrame.project == project) {
            connection.disconnect()
            connectIdeFrame(ideFrame, project)
          }
        }
      })
    }
  }

  @Suppress("DialogTitleCapitalization")
  internal fun connectIdeFrame(
    ideFrame: IdeFrame,
    project: Project
  ) {
    fun syncLocation(frame: IdeFrameImpl, model: IdeFrameSynchronizerModel, p: Point) {
      logger.trace("Synchronizing IdeFrame location to $p for ${frame.name}")
      model.frameLocation.set(p.toLx())
      // A location change also repositions the panels of the LuxClientService instance when one
      // exists; size changes do not.
      LuxClientService.maybeInstance?.updatePanelsPosition()
    }

    fun syncSize(frame: IdeFrameImpl, model: IdeFrameSynchronizerModel, s: Dimension) {
      logger.trace("Synchronizing IdeFrame size to $s for ${frame.name}")
      model.frameSize.set(s.toLx())
    }

    // A ProjectFrameHelper is unwrapped to its frame. Any other IdeFrame must itself be an
    // IdeFrameImpl, or the cast throws ClassCastException.
    val frame = (if (ideFrame is ProjectFrameHelper) ideFrame.frame else ideFrame) as IdeFrameImpl

    val session = project.frontendProjectSession
    val model = session.protocolModel.ideFrameSynchronizerModel

    // Current values are sent before the listeners attach, so the model holds the geometry even if
    // the frame never moves.
    syncLocation(frame, model, frame.locationOnScreen)
    syncSize(frame, model, frame.size)

    fun sendWindowEvent(frame: IdeFrameImpl, model: IdeFrameSynchronizerModel, e: WindowEvent) {
      logger.info("Sending window event $e to IdeFrame ${frame.name}")
      model.transferEvent.fire(e.toLx{ LuxClientService.wrapWindowToLxRef(it) })
    }

    val componentListener = object : ComponentAdapter() {
      // locationOnScreen gives screen coordinates, not the location relative to the parent
      // component.
      override fun componentMoved(e: ComponentEvent) = syncLocation(frame, model, frame.locationOnScreen)

      override fun componentResized(e: ComponentEvent) = syncSize(frame, model, frame.size)
    }

    val windowListener = FrontendIdeFrameSynchronizerConnectIdeFrameWindowListenerClosure(frame, model)

    frame.addWindowFocusListener(windowListener)
    frame.addComponentListener(componentListener)
  }
}
