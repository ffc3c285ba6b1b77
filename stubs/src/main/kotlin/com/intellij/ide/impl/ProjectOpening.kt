// Stand-in for the host platform's project-opening options and project window helpers.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path

class OpenProjectTask(
  val projectName: String?,
  val isNewProject: Boolean,
  val useDefaultProjectAsTemplate: Boolean?,
  val showWelcomeScreen: Boolean,
  val createModule: Boolean,
  val beforeInit: ((Project) -> Unit)?,
  val beforeOpen: (suspend (Project) -> Boolean)?,
  val forceOpenInNewFrame: Boolean = false,
)

class OpenProjectTaskBuilder {
  var projectName: String? = null
  var isNewProject: Boolean = false
  var useDefaultProjectAsTemplate: Boolean? = null
  var showWelcomeScreen: Boolean = true
  var createModule: Boolean = true
  var beforeInit: ((Project) -> Unit)? = null
  var beforeOpen: (suspend (Project) -> Boolean)? = null
  var forceOpenInNewFrame: Boolean = false
}

inline fun OpenProjectTask(build: OpenProjectTaskBuilder.() -> Unit): OpenProjectTask = OpenProjectTaskBuilder().run {
  build()
  OpenProjectTask(projectName, isNewProject, useDefaultProjectAsTemplate, showWelcomeScreen, createModule, beforeInit, beforeOpen, forceOpenInNewFrame)
}

object ProjectUtil {
  @Volatile
  private var activeProject: Project? = null

  @JvmStatic
  fun focusProjectWindow(project: Project?, stealFocusIfAppInactive: Boolean = false) {
    // Ignores stealFocusIfAppInactive and brings no window forward, unlike the platform; it only
    // records the project for getActiveProject.
    if (project != null && project in ProjectManager.getInstance().openProjects) activeProject = project
  }

  @JvmStatic
  fun getActiveProject(): Project? = activeProject?.takeIf { it in ProjectManager.getInstance().openProjects }

  /** Opens the folder as a project with the options; null when the open was called off. */
  suspend fun openOrImportAsync(file: Path, options: OpenProjectTask): Project? =
    com.intellij.openapi.project.ex.ProjectManagerEx.getInstanceEx().openProjectAsync(file, options)

  /** A folder holds a project when it has the project settings folder. */
  suspend fun isValidProjectPathAsync(file: Path): Boolean = Files.isDirectory(file.resolve(".idea"))
}
