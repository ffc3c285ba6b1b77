// Stand-in for the host platform's Go to File action: it opens Search Everywhere on its Files tab.
package com.intellij.ide.actions

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class GotoFileAction : AnAction("Go to File") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    SearchEverywhereManager.getInstance(e.project ?: return).show("FileSearchEverywhereContributor", e)
  }
}
