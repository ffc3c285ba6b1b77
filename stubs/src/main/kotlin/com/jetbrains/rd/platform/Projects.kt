// Stand-in for the remote-development platform's link between local projects and backend project ids.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdProjectId

object RdConstants {
  /** Characters that a project name may not hold, since it also names a folder. */
  val notAllowedNameCharactersRegex = Regex("[\\\\/:*?\"<>|]")
}

private val rdProjectIdKey = Key<RdProjectId>("rd.projectId")

fun Project.setRdProjectId(id: RdProjectId) = putUserData(rdProjectIdKey, id)

fun Project.getRdProjectId(): RdProjectId? = getUserData(rdProjectIdKey)

fun Project.getRdProjectIdOrNull(): RdProjectId? = getRdProjectId()


/** The open project with this backend id; fails when none is open. */
fun RdProjectId.toProject(): Project = toProjectOrNull() ?: error("No open project with id $this")

/** The open project with this backend id. */
fun RdProjectId.toProjectOrNull(): Project? = ProjectManager.getInstance().openProjects.firstOrNull { it.getRdProjectId() == this }
