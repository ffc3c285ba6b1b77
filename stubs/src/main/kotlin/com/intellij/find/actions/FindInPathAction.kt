// Stand-in for the host platform's Find in Files action: it opens the Find in Files popup.
package com.intellij.find.actions

import com.intellij.find.FindInFilesPopup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class FindInPathAction : AnAction("Find in Files") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    FindInFilesPopup.show(e.project ?: return)
  }
}
