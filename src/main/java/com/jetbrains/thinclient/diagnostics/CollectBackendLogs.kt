package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocol
import java.nio.file.Path

/**
 * Asks the backend of the project for its logs and fetches the archive it offers; the request ends
 * with the lifetime.
 */
internal suspend fun collectBackendLogs(project: Project, lifetime: LifetimeDefinition): Path {
  val session = project.frontendProjectSession.appSession
  // The request is bound to the lifetime, so terminating it cancels the request while it is still
  // waiting.
  val logs = session.protocol.codeWithMeDiagnosticsModel.getLogsFromHost.startSuspending(lifetime, Unit)
  // The backend answers only a name and an id; the archive itself comes through the session's file
  // transmission.
  return FileTransmissionService.getInstance(session).fetchFile(FileTransmissionRequest(logs.name, logs.uuid)).toPath()
}
