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
}

/** Asked before a project closes; any one that answers false keeps it open. */
interface VetoableProjectManagerListener : ProjectManagerListener {
  fun canClose(project: Project): Boolean
}

abstract class ProjectManager {
  abstract val openProjects: Array<Project>

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = service()

    @JvmStatic
    fun getInstanceIfCreated(): ProjectManager? = ApplicationManager.getApplication().getServiceIfCreated(ProjectManager::class.java)
  }
}

abstract class DumbAwareAction : com.intellij.openapi.actionSystem.AnAction()
