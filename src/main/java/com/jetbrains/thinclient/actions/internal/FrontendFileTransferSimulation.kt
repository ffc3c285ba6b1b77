/*
 * Starts a simulated file transfer from the frontend. It gets the app session's file transmission
 * service and builds a request from a numbered file name and FileTransferSimulation's shared
 * request id. It then launches the transfer closure on Dispatchers.IO in the app session's
 * coroutine scope and returns without waiting for it.
 */
package com.jetbrains.thinclient.actions.internal

import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulation
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.thinclient.diagnostics.ThinClientFileTransmission
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FrontendFileTransferSimulation {
  /**
   * Shared by all calls, so each transfer gets its own name: the first call makes test1, the next
   * test2.
   */
  private val fileNumber = AtomicInteger()

  fun launchTransfer(project: Project, front2Back: Boolean, fileSize: Long) {
    val frontendSession = project.frontendProjectSession
    val appSession = frontendSession.appSession
    // The cast throws ClassCastException if the service is any other implementation.
    val fileTransmissionService = FileTransmissionService.getInstance(appSession) as ThinClientFileTransmission

    val fileName = "test${fileNumber.incrementAndGet()}"
    val request = FileTransmissionRequest(fileName, FileTransferSimulation.requestUuid)

    (appSession as ComponentManagerEx).coroutineScope.launch(
      Dispatchers.IO,
      block = FrontendFileTransferSimulationLaunchTransferClosure(front2Back, project, fileTransmissionService, request,
                                                                  fileName, fileSize)
    )
  }
}
