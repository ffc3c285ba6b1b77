/*
 * Opens the project at projectFile asynchronously through the project manager with the given
 * OpenProjectTask options, and yields the project or null; the scope is unused.
 */
package com.jetbrains.thinclient.connection

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.ide.diagnostic.startUpPerformanceReporter.FUSProjectHotStartUpMeasurer
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

internal class ThinClientRdProjectViewSessionHandleNewSolutionProjectClosure2x1x1(
  private val projectFile: Path,
  private val openProjectTask: OpenProjectTask,
) : suspend (CoroutineScope) -> Project? {
  override suspend fun invoke(scope: CoroutineScope): Project? {
    // The open runs inside the hot start-up measurer's context element for this same path.
    return FUSProjectHotStartUpMeasurer.withProjectContextElement(projectFile) {
      ProjectManagerEx.getInstanceEx().openProjectAsync(projectFile, openProjectTask)
    }
  }
}
