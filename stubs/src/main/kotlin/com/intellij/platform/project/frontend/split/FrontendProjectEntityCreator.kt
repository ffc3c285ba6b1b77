// Stand-in for the host platform's hook that creates a project's entity on the frontend.
package com.intellij.platform.project.frontend.split

import com.intellij.openapi.project.Project

interface FrontendProjectEntityCreator {
  fun isApplicable(project: Project): Boolean
  suspend fun createEntity(project: Project)
  suspend fun removeProjectEntity(project: Project)
}
