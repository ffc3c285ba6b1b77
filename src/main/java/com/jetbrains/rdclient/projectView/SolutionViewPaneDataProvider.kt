/*
 * Overridable hook whose default adds nothing to the given DataSink.
 */
package com.jetbrains.rdclient.projectView

import com.intellij.openapi.actionSystem.DataSink

open class SolutionViewPaneDataProvider {
  open fun uiDataSnapshot(sink: DataSink): Unit {
  }
}
