// Stand-in for the host platform's client sessions: an application-level session per connected
// client, and a project-level one per project it opened, each a service container of its own.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.serviceContainer.ComponentManagerImpl
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { FRONTEND }

interface ClientSession : com.intellij.openapi.components.ComponentManager {
  val clientId: ClientId
  val kind: ClientKind
}

interface ClientAppSession : ClientSession {
  val projectSessions: List<ClientProjectSession>
}

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

/** The sessions of one container (the application or a project); a session leaves when its disposable is disposed. */
class ClientSessionsManager<T : ClientSession> {
  private val sessions = CopyOnWriteArrayList<T>()

  fun getSessions(kind: ClientKind, includeDisposed: Boolean = false): List<T> =
    sessions.filter { it.kind == kind && (includeDisposed || !it.isDisposed) }

  fun registerSession(disposable: Disposable, session: T) {
    sessions.add(session)
    Disposer.register(disposable) { sessions.remove(session) }
  }
}

open class ClientAppSessionImpl(override val clientId: ClientId, override val kind: ClientKind) :
  ComponentManagerImpl(ApplicationManager.getApplication() as ComponentManagerImpl), ClientAppSession {
  override val projectSessions: List<ClientProjectSession>
    get() = ProjectManager.getInstance().openProjects.flatMap { project ->
      @Suppress("UNCHECKED_CAST")
      (project.getService(ClientSessionsManager::class.java) as ClientSessionsManager<ClientProjectSession>)
        .getSessions(kind).filter { it.appSession == this }
    }
}

open class ClientProjectSessionImpl(override val clientId: ClientId, override val project: Project, override val appSession: ClientAppSession) :
  ComponentManagerImpl(project as ComponentManagerImpl), ClientProjectSession {
  override val kind: ClientKind get() = appSession.kind
}
