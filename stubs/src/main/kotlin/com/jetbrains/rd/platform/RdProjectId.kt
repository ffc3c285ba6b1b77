// Stand-in for the remote-development platform's property form of a project's backend id.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId

val Project.rdProjectId: RdProjectId get() = getRdProjectId() ?: error("$this has no backend project id")
