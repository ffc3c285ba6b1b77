/*
 * Collects the local client logs under a cancellable background progress for the project and
 * returns the resulting path.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.ide.IdeBundle
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.nio.file.Path

internal suspend fun clientLogsJob(
    project: Project,
): Path = withBackgroundProgress(
    project,
    IdeBundle.message("collect.local.logs.progress.title"),
    cancellable = true,
) {
    collectLocalLogs(project)
}
