// Stand-in for the host platform's usage statistics of speculative undo: like the rest of telemetry
// here, it records nothing.
package com.intellij.internal.statistic.collectors.fus

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

object SpeculativeUndoStatCollector {
  /**
   * Per thread here, unlike the platform, where the flag is fixed for the whole process at start.
   */
  @JvmStatic
  fun logUndoCorruption(project: Project?, editor: FileEditor?, undoCounter: Int) {}
}
