// Stand-in for the host platform's tab strip of run contents.
package com.intellij.execution.ui.layout.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.tabs.JBTabs

class JBRunnerTabs private constructor() : JBTabs() {
  companion object {
    /**
     * Ignores both arguments; the platform ties the tabs to the disposable.
     */
    @JvmStatic
    fun create(project: Project?, parentDisposable: Disposable): JBTabs = JBRunnerTabs()
  }
}
