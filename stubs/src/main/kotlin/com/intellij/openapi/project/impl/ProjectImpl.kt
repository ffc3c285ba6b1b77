// Stand-in for the host platform's project implementation and project manager: opening creates the
// project's container, runs the descriptor's customizers, the task's hooks and the startup
// activities; closing tells the close listeners and disposes the project.
package com.intellij.openapi.project.impl

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.project.VetoableProjectManagerListener
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.platform.project.frontend.split.FrontendProjectEntityCreator
import kotlinx.coroutines.runBlocking
import com.intellij.serviceContainer.ComponentManagerImpl
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

interface ProjectServiceContainerCustomizer {
  fun serviceRegistered(project: Project)
}

class ProjectImpl(val storeBaseDir: Path, override val name: String, clientParts: Boolean = true) :
  ComponentManagerImpl(ApplicationManager.getApplication() as ComponentManagerImpl), Project {
  override val isDefault: Boolean get() = false
  private val hasClientListeners = java.util.concurrent.atomic.AtomicBoolean()

  init {
    registerService(ClientSessionsManager::class.java, ClientSessionsManager::class.java)
    registerService(com.intellij.openapi.project.DumbService::class.java, DumbServiceImpl::class.java)
    registerService(com.intellij.openapi.fileEditor.FileEditorManager::class.java, com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl::class.java)
    if (clientParts) addClientListeners()
    declaredServices.forEach { (serviceInterface, implementation) -> registerService(serviceInterface, implementation) }
    registerService(com.intellij.psi.PsiManager::class.java, com.intellij.psi.impl.PsiManagerImpl::class.java)
    registerService(com.intellij.psi.codeStyle.CodeStyleSettingsManager::class.java, com.intellij.psi.codeStyle.CodeStyleSettingsManager::class.java)
    registerService(com.intellij.psi.PsiDocumentManager::class.java, com.intellij.psi.PsiDocumentManager::class.java)
  }

  /** The descriptor's project listeners: a project of the client's hears them from its opening, a light one once it gets the client's session. */
  fun addClientListeners() {
    if (hasClientListeners.compareAndSet(false, true)) {
      declaredListeners.forEach { (topic, listenerClass) -> messageBus.registerListener(topic) { instantiate(Class.forName(listenerClass)) } }
    }
  }

  override fun toString() = "Project(name=$name)"

  companion object {
    /** The project listeners the descriptor declares: topic class name to listener class name. */
    val declaredListeners: MutableList<Pair<String, String>> = java.util.concurrent.CopyOnWriteArrayList()

    /** The project services the descriptor declares: interface to implementation. */
    val declaredServices: MutableMap<Class<*>, Class<*>> = java.util.concurrent.ConcurrentHashMap()

    /** The project services the descriptor asks to create as soon as a client's project opens. */
    val preloadedServices: MutableSet<Class<*>> = java.util.concurrent.CopyOnWriteArraySet()
  }
}

/** The template project: never opened or closed, disposed with the application. */
private class DefaultProject : ComponentManagerImpl(ApplicationManager.getApplication() as ComponentManagerImpl), Project {
  override val name: String get() = "Default (Template) Project"
  override val isDefault: Boolean get() = true

  init {
    registerService(ClientSessionsManager::class.java, ClientSessionsManager::class.java)
    Disposer.register(ApplicationManager.getApplication(), this)
  }

  override fun toString() = "Project(default)"
}

class ProjectManagerImpl : ProjectManagerEx() {
  private val projects = CopyOnWriteArrayList<Project>()
  private val listeners = CopyOnWriteArrayList<ProjectManagerListener>()

  override fun addProjectManagerListener(listener: ProjectManagerListener) {
    listeners.addIfAbsent(listener)
  }

  override fun closeAndDispose(project: Project): Boolean = canClose(project) && saveAndForceCloseProject(project)

  override fun canClose(project: Project): Boolean =
    CLOSE_HANDLERS.extensionList.all { it.canClose(project) } &&
    listeners.filterIsInstance<VetoableProjectManagerListener>().all { it.canClose(project) }

  override val openProjects: Array<Project> get() = projects.toTypedArray()

  override val defaultProject: Project by lazy { DefaultProject() }

  override suspend fun openProjectAsync(projectStoreBaseDir: Path, options: OpenProjectTask): Project? {
    // The descriptor's project parts are the client's: a project the backend's host opens gets none,
    // nor does one the client opens itself in light mode (a local project until a backend serves it).
    val asClient = !AppMode.isRemoteDevHost() && !AppMode.isIjLight()
    val project = ProjectImpl(projectStoreBaseDir, options.projectName ?: projectStoreBaseDir.fileName.toString(), asClient)
    if (asClient) CUSTOMIZERS.extensionList.forEach { it.serviceRegistered(project) }
    options.beforeInit?.invoke(project)
    if (options.beforeOpen?.invoke(project) == false) {
      Disposer.dispose(project)
      return null
    }
    projects.add(project)
    if (asClient) {
      ENTITY_CREATORS.extensionList.filter { it.isApplicable(project) }.forEach { it.createEntity(project) }
      ProjectImpl.preloadedServices.forEach { project.getService(it) }
      STARTUP_ACTIVITIES.extensionList.forEach { it.execute(project) }
    }
    return project
  }

  /**
   * Nothing is saved here, unlike the platform's, which saves the project before it closes it.
   */
  override fun saveAndForceCloseProject(project: Project): Boolean {
    if (!projects.contains(project)) return false
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ProjectCloseListener.TOPIC)
    publisher.projectClosingBeforeSave(project)
    ApplicationManager.getApplication().messageBus.syncPublisher(com.intellij.openapi.project.ProjectManagerListener.TOPIC).projectClosingBeforeSave(project)
    publisher.projectClosing(project)
    projects.remove(project)
    Disposer.dispose(project)
    runBlocking { ENTITY_CREATORS.extensionList.filter { it.isApplicable(project) }.forEach { it.removeProjectEntity(project) } }
    publisher.projectClosed(project)
    return true
  }

  companion object {
    private val CLOSE_HANDLERS = ExtensionPointName<com.intellij.openapi.project.ProjectCloseHandler>("com.intellij.projectCloseHandler")
    private val CUSTOMIZERS = ExtensionPointName<ProjectServiceContainerCustomizer>("com.intellij.projectServiceContainerCustomizer")
    private val ENTITY_CREATORS = ExtensionPointName<FrontendProjectEntityCreator>("com.intellij.frontendProjectEntityCreator")
    private val STARTUP_ACTIVITIES = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")
  }
}

/** Process-per-project support: on only when the host is started with it. */
class P3Support(val isEnabled: Boolean)

fun processPerProjectSupport(): P3Support = P3Support(System.getProperty("idea.process.per.project").toBoolean())

/** The project is dumb while something runs in dumb mode. */
class DumbServiceImpl : com.intellij.openapi.project.DumbService() {
  private val dumbTasks = java.util.concurrent.atomic.AtomicInteger()

  @Volatile
  override var isDumb: Boolean = false

  /** The messages shown for actions that could not run while dumb, oldest first (headless, a balloon is a line here). */
  val dumbModeNotifications: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

  override suspend fun runInDumbMode(debugReason: String, block: suspend () -> Unit) {
    isDumb = dumbTasks.incrementAndGet() > 0
    try {
      block()
    }
    finally {
      isDumb = dumbTasks.decrementAndGet() > 0
    }
  }

  override fun showDumbModeNotificationForAction(message: String, actionId: String?) {
    dumbModeNotifications.add(message)
  }
}
