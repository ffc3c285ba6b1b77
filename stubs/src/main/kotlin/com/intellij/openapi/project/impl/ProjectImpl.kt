// Stand-in for the host platform's project implementation and project manager: opening creates the
// project's container, runs the descriptor's customizers, the task's hooks and the startup
// activities; closing tells the close listeners and disposes the project.
package com.intellij.openapi.project.impl

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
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

class ProjectImpl(val storeBaseDir: Path, override val name: String) :
  ComponentManagerImpl(ApplicationManager.getApplication() as ComponentManagerImpl), Project {
  override val isDefault: Boolean get() = false

  init {
    registerService(ClientSessionsManager::class.java, ClientSessionsManager::class.java)
  }

  override fun toString() = "Project(name=$name)"
}

class ProjectManagerImpl : ProjectManagerEx() {
  private val projects = CopyOnWriteArrayList<Project>()

  override val openProjects: Array<Project> get() = projects.toTypedArray()

  override suspend fun openProjectAsync(projectStoreBaseDir: Path, options: OpenProjectTask): Project? {
    val project = ProjectImpl(projectStoreBaseDir, options.projectName ?: projectStoreBaseDir.fileName.toString())
    CUSTOMIZERS.extensionList.forEach { it.serviceRegistered(project) }
    options.beforeInit?.invoke(project)
    if (options.beforeOpen?.invoke(project) == false) {
      Disposer.dispose(project)
      return null
    }
    projects.add(project)
    ENTITY_CREATORS.extensionList.filter { it.isApplicable(project) }.forEach { it.createEntity(project) }
    STARTUP_ACTIVITIES.extensionList.forEach { it.execute(project) }
    return project
  }

  override fun saveAndForceCloseProject(project: Project): Boolean {
    if (!projects.contains(project)) return false
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ProjectCloseListener.TOPIC)
    publisher.projectClosingBeforeSave(project)
    publisher.projectClosing(project)
    projects.remove(project)
    Disposer.dispose(project)
    runBlocking { ENTITY_CREATORS.extensionList.filter { it.isApplicable(project) }.forEach { it.removeProjectEntity(project) } }
    publisher.projectClosed(project)
    return true
  }

  companion object {
    private val CUSTOMIZERS = ExtensionPointName<ProjectServiceContainerCustomizer>("com.intellij.projectServiceContainerCustomizer")
    private val ENTITY_CREATORS = ExtensionPointName<FrontendProjectEntityCreator>("com.intellij.frontendProjectEntityCreator")
    private val STARTUP_ACTIVITIES = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")
  }
}

/** Process-per-project support: on only when the host is started with it. */
class P3Support(val isEnabled: Boolean)

fun processPerProjectSupport(): P3Support = P3Support(System.getProperty("idea.process.per.project").toBoolean())
