// Stand-in for the host platform's extended project manager.
package com.intellij.openapi.project.ex

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Path

abstract class ProjectManagerEx : ProjectManager() {
  abstract suspend fun openProjectAsync(projectStoreBaseDir: Path, options: OpenProjectTask): Project?

  abstract fun saveAndForceCloseProject(project: Project): Boolean

  /** Whether the project may close now (no handler or listener objects). */
  abstract fun canClose(project: Project): Boolean

  companion object {
    @JvmStatic
    fun getInstanceEx(): ProjectManagerEx = getInstance() as ProjectManagerEx

    fun getOpenProjects(): Array<Project> = getInstance().openProjects
  }
}
