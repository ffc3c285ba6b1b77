/*
 * Wraps backend log collection in a cancellable background progress shown for the project.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.ide.IdeBundle
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.nio.file.Path

internal suspend fun backendLogsJob(
    project: Project,
    lifetime: LifetimeDefinition,
): Path = withBackgroundProgress(
    project,
    IdeBundle.message("collect.host.logs.progress.title"),
    cancellable = true,
) {
    // The lifetime is passed through unchanged, and the path collectBackendLogs returns becomes
    // this function's result.
    collectBackendLogs(project, lifetime)
}
