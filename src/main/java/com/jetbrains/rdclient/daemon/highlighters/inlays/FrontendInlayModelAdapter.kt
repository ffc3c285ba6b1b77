package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * An interaction controller means no menu is given here; otherwise an empty group is returned.
 */
internal fun getContextMenuGroup(hasInteractionController: Boolean): ActionGroup? {
  return if (hasInteractionController) null else object : ActionGroup() {
    override fun getChildren(e: AnActionEvent?): Array<AnAction> = EMPTY_ARRAY
  }
}
