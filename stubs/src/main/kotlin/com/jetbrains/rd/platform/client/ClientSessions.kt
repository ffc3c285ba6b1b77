// Stand-in for the remote-development platform's lookups of client sessions.
package com.jetbrains.rd.platform.client

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.getRdProjectId

/** The session of this client in the project that has the backend id, if that project is open. */
fun ClientAppSession.getProjectSession(projectId: RdProjectId?): ClientProjectSession? =
  projectSessions.firstOrNull { it.project.getRdProjectId() == projectId }
