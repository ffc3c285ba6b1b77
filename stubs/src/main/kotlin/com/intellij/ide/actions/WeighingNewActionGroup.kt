// Stand-in for the host platform's "New" group of the project view's menu: shown where there is a
// project to create things in.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

open class WeighingNewActionGroup : DefaultActionGroup() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null
  }
}
