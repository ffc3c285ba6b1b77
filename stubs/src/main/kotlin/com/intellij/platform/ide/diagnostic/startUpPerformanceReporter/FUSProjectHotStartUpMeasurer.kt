// Stand-in for the host platform's start-up time measurer: it measures nothing here.
package com.intellij.platform.ide.diagnostic.startUpPerformanceReporter

import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object FUSProjectHotStartUpMeasurer {
  val contextElementForRemDevWorkaround: CoroutineContext = EmptyCoroutineContext
  val contextElementWithEmptyProjectElementToPass: CoroutineContext = EmptyCoroutineContext

  /** The first editor opened in the project: measured nothing here. */
  fun firstOpenedEditor(file: com.intellij.openapi.vfs.VirtualFile, project: com.intellij.openapi.project.Project) {}

  suspend fun <T> withProjectContextElement(projectFile: Path, action: suspend () -> T): T = action()
}
