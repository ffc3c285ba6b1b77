// Stand-in for the host platform's Alt+Enter menu: the contributors (extension point
// "com.intellij.intentionMenuContributor") fill the menu's groups for the editor's caret; each entry
// is an action with its sub-actions and icon; a gutter mark's action shows as an intention.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import javax.swing.Icon

interface IntentionMenuContributor {
  fun collectActions(hostEditor: Editor, hostFile: PsiFile, intentions: ShowIntentionsPass.IntentionsInfo, passIdToShowIntentionsFor: Int, offset: Int)
}

class GutterIntentionAction(val action: AnAction, private val text: String) : IntentionAction {
  override fun getText(): String = text
  override fun getFamilyName(): String = text
  override fun isAvailable(project: Project, editor: Editor?, psiFile: PsiFile?): Boolean = true
  /**
   * Does nothing in this stub; the platform's gutter intention runs the gutter mark's action.
   */
  override fun invoke(project: Project, editor: Editor?, psiFile: PsiFile?) {}
  override fun startInWriteAction(): Boolean = false
}

object ShowIntentionsPass {
  private val contributors = ExtensionPointName<IntentionMenuContributor>("com.intellij.intentionMenuContributor")

  class IntentionsInfo {
    val intentionsToShow: MutableList<HighlightInfo.IntentionActionDescriptor> = mutableListOf()
    val errorFixesToShow: MutableList<HighlightInfo.IntentionActionDescriptor> = mutableListOf()
    val inspectionFixesToShow: MutableList<HighlightInfo.IntentionActionDescriptor> = mutableListOf()
    val notificationActionsToShow: MutableList<HighlightInfo.IntentionActionDescriptor> = mutableListOf()
    val guttersToShow: MutableList<AnAction> = mutableListOf()
  }

  /** The menu that Alt+Enter shows at the offset, as the contributors fill it. */
  @JvmStatic
  fun getActionsToShow(hostEditor: Editor, hostFile: PsiFile, offset: Int): IntentionsInfo =
    IntentionsInfo().also { info -> contributors.extensionList.forEach { it.collectActions(hostEditor, hostFile, info, -1, offset) } }
}
