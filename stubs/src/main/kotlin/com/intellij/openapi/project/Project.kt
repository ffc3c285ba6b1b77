// Stand-in for the host platform's projects and the manager that opens and closes them.
package com.intellij.openapi.project

import com.intellij.openapi.components.service
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.Topic

interface Project : ComponentManager {
  val name: String
  val isDefault: Boolean
}

interface ProjectCloseListener {
  fun projectClosingBeforeSave(project: Project) {}
  fun projectClosing(project: Project) {}
  fun projectClosed(project: Project) {}

  companion object {
    @JvmField
    val TOPIC = Topic(ProjectCloseListener::class.java)
  }
}

interface ProjectManagerListener {
  fun projectClosingBeforeSave(project: Project) {}

  companion object {
    /** The descriptor's listeners of the project manager hear each project closing, before it is saved. */
    @JvmField
    val TOPIC = Topic(ProjectManagerListener::class.java)
  }
}

/** Asked before the user's close of a project (extension point "com.intellij.projectCloseHandler"); false keeps it open. */
interface ProjectCloseHandler {
  fun canClose(project: Project): Boolean
}

/** Asked before a project closes; any one that answers false keeps it open. */
interface VetoableProjectManagerListener : ProjectManagerListener {
  fun canClose(project: Project): Boolean
}

abstract class ProjectManager {
  abstract val openProjects: Array<Project>

  /** The template project, open while the application is: it stands for "no project". */
  abstract val defaultProject: Project

  /** The listener hears of projects closing; a vetoable one is asked first. */
  abstract fun addProjectManagerListener(listener: ProjectManagerListener)

  /** Closes the project unless a vetoable listener keeps it open; true when it closed. */
  abstract fun closeAndDispose(project: Project): Boolean

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = service()

    @JvmStatic
    fun getInstanceIfCreated(): ProjectManager? = ApplicationManager.getApplication().getServiceIfCreated(ProjectManager::class.java)
  }
}

/** Marks an action that may run while the project is indexing. */
interface DumbAware

abstract class DumbAwareAction(text: String? = null) : com.intellij.openapi.actionSystem.AnAction(text), DumbAware

abstract class DumbAwareToggleAction : com.intellij.openapi.actionSystem.ToggleAction(), DumbAware

/** Tells whether the project is indexing ("dumb"): then only dumb-aware actions run. */
abstract class DumbService {
  abstract val isDumb: Boolean

  /** The project is dumb while the block runs (it may suspend as long as it likes). */
  abstract suspend fun runInDumbMode(debugReason: String, block: suspend () -> Unit)

  /** Tells the user that the action cannot run while the project is dumb. */
  abstract fun showDumbModeNotificationForAction(message: String, actionId: String?)

  /** Runs the code as if indexes were ready (no indexes here: it just runs). */
  fun runWithAlternativeResolveEnabled(runnable: Runnable) = runnable.run()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DumbService = project.service<DumbService>()

    @JvmStatic
    fun isDumb(project: Project): Boolean = getInstance(project).isDumb

    /** Whether the object may work while the project is dumb. */
    @JvmStatic
    fun isDumbAware(o: Any?): Boolean = o is DumbAware
  }
}
