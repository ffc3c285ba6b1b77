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

enum class ClientKind { FRONTEND, CONTROLLER }

interface ClientSession : com.intellij.openapi.components.ComponentManager {
  val clientId: ClientId
  val kind: ClientKind

  val name: String get() = clientId.value

  /** Every session here stands for a connection to another process. */
  val isLocal: Boolean get() = false
  val isRemote: Boolean get() = !isLocal

  /** A backend's session of the client that controls it. */
  val isController: Boolean get() = kind == ClientKind.CONTROLLER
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
    ((session as? ClientProjectSession)?.project as? com.intellij.openapi.project.impl.ProjectImpl)?.addClientListeners()
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun getAppSessions(kind: ClientKind): List<ClientAppSession> =
      (ApplicationManager.getApplication().getService(ClientSessionsManager::class.java) as ClientSessionsManager<ClientAppSession>).getSessions(kind)
  }
}

open class ClientAppSessionImpl(override val clientId: ClientId, override val kind: ClientKind) :
  ComponentManagerImpl(ApplicationManager.getApplication() as ComponentManagerImpl), ClientAppSession {
  init {
    clientServices.forEach { (serviceInterface, implementation) -> registerService(serviceInterface, implementation) }
  }

  override val projectSessions: List<ClientProjectSession>
    get() = ProjectManager.getInstance().openProjects.flatMap { project ->
      @Suppress("UNCHECKED_CAST")
      (project.getService(ClientSessionsManager::class.java) as ClientSessionsManager<ClientProjectSession>)
        .getSessions(kind).filter { it.appSession == this }
    }

  companion object {
    /** The services that the descriptor declares for each client's application session. */
    val clientServices = java.util.concurrent.ConcurrentHashMap<Class<*>, Class<*>>()
  }
}

open class ClientProjectSessionImpl(override val clientId: ClientId, override val project: Project, override val appSession: ClientAppSession) :
  ComponentManagerImpl(project as ComponentManagerImpl), ClientProjectSession {
  override val kind: ClientKind get() = appSession.kind

  init {
    clientServices.forEach { (serviceInterface, implementation) -> registerService(serviceInterface, implementation) }
  }

  companion object {
    /** The services that the descriptor declares for each client's project session. */
    val clientServices = java.util.concurrent.ConcurrentHashMap<Class<*>, Class<*>>()
  }
}

object ClientSessionsUtil {
  /**
   * The session of the client the calling thread works for, else the first frontend session; a
   * client process always has one while it is connected, and asking without one fails.
   */
  @JvmStatic
  fun getCurrentSession(application: com.intellij.openapi.application.Application): ClientAppSession =
    currentOf(application.getService(ClientSessionsManager::class.java))

  @JvmStatic
  fun getCurrentSession(project: Project): ClientProjectSession = currentOf(project.getService(ClientSessionsManager::class.java))

  @Suppress("UNCHECKED_CAST")
  private fun <T : ClientSession> currentOf(manager: ClientSessionsManager<*>?): T {
    val sessions = (manager as ClientSessionsManager<T>?)?.getSessions(ClientKind.FRONTEND).orEmpty()
    return sessions.firstOrNull { it.clientId == ClientId.current } ?: sessions.firstOrNull() ?: error("No client session")
  }
}
