package com.jetbrains.rdserver.startup

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

private val IS_RD_LIGHT_BACKEND: Key<Boolean> = Key.create("rdserver.isRdLightBackend")

/**
 * Marks the project as served to a light frontend, or no longer.
 */
fun Project.setIsRdLightBackend(value: Boolean) = putUserData(IS_RD_LIGHT_BACKEND, value)

/**
 * A project never marked counts as not light.
 */
fun Project.isRdLightBackend(): Boolean = getUserData(IS_RD_LIGHT_BACKEND) == true
