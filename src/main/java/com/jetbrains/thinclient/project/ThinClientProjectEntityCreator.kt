/*
 * Creates the frontend project entity only for projects that carry a remote project id. The value
 * returned by asEntity is discarded, and removing the entity does nothing.
 */
package com.jetbrains.thinclient.project

import com.intellij.openapi.project.Project
import com.intellij.platform.project.asEntity
import com.intellij.platform.project.frontend.split.FrontendProjectEntityCreator
import com.jetbrains.rd.platform.getRdProjectIdOrNull

internal class ThinClientProjectEntityCreator : FrontendProjectEntityCreator {
  override fun isApplicable(project: Project): Boolean {
    return project.getRdProjectIdOrNull() != null
  }

  override suspend fun createEntity(project: Project) {
    project.asEntity()
  }

  override suspend fun removeProjectEntity(project: Project) {
    // do nothing
  }
}
