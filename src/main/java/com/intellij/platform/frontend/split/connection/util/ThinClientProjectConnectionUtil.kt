package com.intellij.platform.frontend.split.connection.util

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.frontend.split.connection.FrontendProjectKeys
import com.intellij.platform.frontend.split.connection.ProtocolConnectionData
import com.intellij.util.application
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rdclient.client.FrontendAppSessionImpl
import com.jetbrains.rdclient.client.FrontendProjectSessionImpl
import com.jetbrains.rdclient.client.frontendSessions
import com.jetbrains.rdclient.client.protocol

/**
 * The steps that tie a local project to the backend solution it shows, in the order a project opens.
 */
object ThinClientProjectConnectionUtil {
  /**
   * Before the project initializes: it keeps the solution it shows.
   */
  fun initRemoteProject(project: Project, solution: Solution) {
    // Must run before createProjectSession and finishRemoteProjectOpening, which expect the
    // solution to be known.
    project.putUserData(FrontendProjectKeys.solutionKey, solution)
  }

  /**
   * Gives the project a frontend session within the application session whose backend holds the
   * solution; it ends when the project or the application session does.
   */
  @Suppress("DEPRECATION")
  fun createProjectSession(project: Project, solution: Solution) {
    // The solution must already be listed by some session's protocol. Otherwise first throws
    // NoSuchElementException. The cast fails for a session of another class.
    val appSession = application.frontendSessions.first { solution in it.protocol.solutionModel.solutions.values } as FrontendAppSessionImpl
    val session = FrontendProjectSessionImpl(project, appSession, solution)
    // Registered under both parents: disposing the project or the application session disposes
    // this session.
    Disposer.register(project, session)
    Disposer.register(appSession, session)
    // The session is also its own disposable, so unregistering follows its disposal.
    project.service<ClientSessionsManager<ClientProjectSession>>().registerSession(session, session)
  }

  /**
   * Once the project's parts are in place: the project reaches the backend through the protocol.
   */
  fun finishRemoteProjectOpening(project: Project, solution: Solution, protocolConnectionData: ProtocolConnectionData) {
    // Set last. Until then the project has a solution and a session but a null protocol key.
    project.putUserData(FrontendProjectKeys.protocolKey, protocolConnectionData.protocol)
  }
}
