package com.jetbrains.rdclient.client

import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution

/**
 * The session of one project opened from a backend: the solution is its model on the protocol.
 */
class FrontendProjectSessionImpl(project: Project, appSession: FrontendAppSessionImpl, val solution: Solution) :
  ClientProjectSessionImpl(appSession.clientId, project, appSession) {
  /**
   * Uses the app session's client id, so the project session belongs to the same client.
   */
  override fun toString() = "FrontendProjectSession(${project.name})"
}
