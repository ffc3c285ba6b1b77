// Stand-in for the host platform's start-up time measurer: it measures nothing here.
package com.intellij.platform.ide.diagnostic.startUpPerformanceReporter

import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object FUSProjectHotStartUpMeasurer {
  val contextElementForRemDevWorkaround: CoroutineContext = EmptyCoroutineContext

  suspend fun <T> withProjectContextElement(projectFile: Path, action: suspend () -> T): T = action()
}
