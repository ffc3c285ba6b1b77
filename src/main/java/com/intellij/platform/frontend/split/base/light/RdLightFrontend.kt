package com.intellij.platform.frontend.split.base.light

import com.intellij.idea.AppMode
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.getRdProjectIdOrNull

/**
 * Whether the project is one a light client opened itself and a backend serves to it: the client
 * runs in light mode and the backend gave the project its id.
 */
fun Project.isRdLightFrontend(): Boolean = AppMode.isIjLight() && getRdProjectIdOrNull() != null
