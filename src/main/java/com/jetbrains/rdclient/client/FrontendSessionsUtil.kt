/*
 * Extension accessors that find frontend client sessions at app and project level and expose their
 * protocol, model and connection state. Project lookups ask the project's ClientSessionsManager
 * service, including disposed sessions, and put live ones first. App lookups go to the
 * application's manager instead. For sessions that are not the frontend implementations, the
 * connection view falls back to a constant true property, while the protocol and model accessors
 * throw. DataContext lookups try the context's project session first and only fall back to app
 * sessions when no non-default project gives one.
 */
package com.jetbrains.rdclient.client

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.compose
import com.jetbrains.rdclient.diagnostics.DiagnosticsService
import java.lang.invoke.MethodHandles
import org.jetbrains.annotations.ApiStatus

private val logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

/**
 * Throws for any session that is not a FrontendAppSessionImpl.
 */
val ClientAppSession.protocol: IProtocol
  get() = (this as? FrontendAppSessionImpl)?.protocol ?: error("Can get protocol for $this")

val ClientAppSession.isConnected: IPropertyView<Boolean>
  get() = (this as? FrontendAppSessionImpl)?.isConnected ?: Property(true)

/**
 * Backend responsiveness is combined in only when the registry flag is on and a DiagnosticsService
 * exists for a non-default project; otherwise the plain connection view is returned.
 */
fun ClientAppSession.isConnectedAndResponsive(project: Project?): IPropertyView<Boolean> {
  val diagnosticsService = if (project == null || project.isDefault) null else DiagnosticsService.getInstanceOrNull(project)
  if (Registry.`is`("rdct.actions.check.responsiveness") && diagnosticsService != null) {
    // The composed view is true only while both inputs are true, e.g. connected but unresponsive
    // gives false.
    return isConnected.compose(diagnosticsService.isBackendResponsive) { l, r -> l && r }
  }
  else {
    return isConnected
  }
}

@Suppress("unused")
val ClientProjectSession.protocolModel: Solution
  get() = (this as? FrontendProjectSessionImpl)?.solution ?: error("Can get model for $this")

@ApiStatus.Internal
@Deprecated("It's likely that you're working with an app-level rd-model on project level. Please move the handling to app-level")
val ClientProjectSession.protocol: IProtocol
  get() = appSession.protocol

//------------ PROJECT SESSIONS

/**
 * Frontend session of this project; non-disposed sessions are preferred.
 */
val Project.frontendProjectSessionOrNull: ClientProjectSession? get() =
  service<ClientSessionsManager<ClientProjectSession>>()
  .getSessions(ClientKind.FRONTEND, true)
  .sortedBy { it.isDisposed }
  .firstOrNull()

val Project.frontendProjectSession: ClientProjectSession get() =
  frontendProjectSessionOrNull ?: error("No frontend project session for project '$this'")

//------------ APP SESSIONS

@Deprecated("Use forEachFrontendAppSession to perform an action for every session. In the case of thin client consider moving your code to the corresponding module and use `frontendAppSession` getter")
@ApiStatus.Internal
private fun Application.frontendSessions(includeDisposed: Boolean = false): List<ClientAppSession> {
  // sortedBy on a Boolean puts false (live) before true (disposed), and the sort is stable, so the
  // manager's order is kept within each group.
  return service<ClientSessionsManager<ClientAppSession>>().getSessions(ClientKind.FRONTEND, includeDisposed)
    .let { sessions -> if (includeDisposed) sessions.sortedBy { it.isDisposed } else sessions }
}

/** Prefer [forEachFrontendAppSession] */
@Deprecated("Consider using `forEachFrontendAppSession` instead of manual iteration over sessions. If you need a single session see docs for `frontendSession`")
@ApiStatus.Internal
val Application.frontendSessions: List<ClientAppSession> get() = frontendSessions(includeDisposed = false)

/**
 * Throws if there is no sessions!
 */
@Deprecated("See the docs")
@ApiStatus.Internal
val Application.frontendSession: ClientAppSession
  get() = frontendSessionOrNull ?: error("No frontend app session")

/**
 * Returns any existing app session, disposed sessions last, or `null` if there are none.
 */
@Deprecated("See the docs")
@ApiStatus.Internal
val Application.frontendSessionOrNull: ClientAppSession?
  get() = frontendSessions(includeDisposed = true).firstOrNull()

/**
 * Only non-disposed sessions are visited, and each failure is caught and logged so one failing
 * action does not stop the remaining sessions.
 */
inline fun Application.forEachFrontendAppSession(action: (ClientAppSession) -> Unit) {
  frontendSessions.forEach {
    runCatching {
      action(it)
    }.getOrLogException(logger<ClientSessionsManager<*>>())
  }
}

/**
 * A missing or default project yields null.
 */
val DataContext.frontendProjectSession: ClientProjectSession? get() = project?.takeUnless { it.isDefault }?.frontendProjectSessionOrNull

val DataContext.frontendAppSession: ClientAppSession? get() {
  val projectSession = frontendProjectSession
  if (projectSession != null) {
    return projectSession.appSession
  }

  // Disposed sessions are sorted last, so one is returned only when no live session exists.
  val sessions = application.frontendSessions(includeDisposed = true)
  // More than one live session is logged as an error but is not fatal; the first one is still
  // returned.
  if (sessions.count { !it.isDisposed } > 1) {
    logger.error("There are more then one session, but there is no project in data context: $this")
  }

  return sessions.firstOrNull()
}
