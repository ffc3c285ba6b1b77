/*
 * Code vision provider describing one backend provider. It computes no entries itself. Each click
 * and extra action goes to the project's FrontendCodeVisionHandler, passing this provider so the
 * handler can find the backend model by id and read useClickInfoEvents.
 */
package com.jetbrains.rdclient.codeVision

import com.intellij.codeInsight.codeVision.CodeVisionAnchorKind
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering
import com.intellij.codeInsight.codeVision.CodeVisionState
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

class FrontendCodeVisionProvider(
  override val name: String,
  override val relativeOrderings: List<CodeVisionRelativeOrdering>,
  override val defaultAnchor: CodeVisionAnchorKind,
  override val id: String,
  override val groupId: String,
  val useClickInfoEvents: Boolean
) : CodeVisionProvider<Unit> {
  /**
   * Always reports Ready with no entries.
   */
  override fun computeCodeVision(editor: Editor, uiData: Unit): CodeVisionState {
    return CodeVisionState.Ready(emptyList())
  }

  override fun handleClick(editor: Editor, textRange: TextRange, entry: CodeVisionEntry) {
    // Throws if the editor has no project.
    editor.project!!.service<FrontendCodeVisionHandler>().handleLensClick(this, editor, textRange, entry)
  }

  override fun handleExtraAction(editor: Editor, textRange: TextRange, entry: CodeVisionEntry, actionId: String) {
    editor.project!!.service<FrontendCodeVisionHandler>().handleLensExtraAction(this, editor, textRange, entry, actionId)
  }

  /**
   * Nothing to prepare on the UI thread.
   */
  override fun precomputeOnUiThread(editor: Editor) {}
}
