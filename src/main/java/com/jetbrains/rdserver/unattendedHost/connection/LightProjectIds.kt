/*
 * Pairs the RD-model project id with the platform project id.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.platform.project.ProjectId
import com.jetbrains.rd.ide.model.RdProjectId

class LightProjectIds(val rdProjectId: RdProjectId, val kernelProjectId: ProjectId)
