// Stand-in for the host platform's project ids and project entities.
package com.intellij.platform.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

data class ProjectId(val value: String) {
  companion object {
    @JvmStatic
    fun deserializeFromString(value: String): ProjectId = ProjectId(value)
  }
}

private val projectIdKey = Key<ProjectId>("platform.projectId")

fun Project.setNewProjectId(projectId: ProjectId) = putUserData(projectIdKey, projectId)

fun Project.projectId(): ProjectId = synchronized(this) {
  getUserData(projectIdKey) ?: ProjectId(UUID.randomUUID().toString()).also { setNewProjectId(it) }
}

/** A project as the shared state knows it: one entity per project id. */
data class ProjectEntity(val projectId: ProjectId)

object ProjectEntities {
  val entities: MutableMap<ProjectId, ProjectEntity> = ConcurrentHashMap()
}

fun Project.asEntity(): ProjectEntity = ProjectEntities.entities.computeIfAbsent(projectId(), ::ProjectEntity)

/** The open project of the id, or null. */
fun findProjectOrNull(projectId: ProjectId): Project? = com.intellij.openapi.project.ProjectManager.getInstance().openProjects.firstOrNull { it.projectId() == projectId }
