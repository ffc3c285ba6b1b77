/*
 * Opens a diff with two renderings of the document text. One shows the hint inlays that the
 * backend reports, and the other shows the valid inline inlays in the editor's inlay model.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rd.platform.internal.RdInternalShowTextDiffManager
import com.jetbrains.rd.platform.internal.TextDiffPresentationData
import com.jetbrains.rdclient.daemon.util.annotateTextWithInlays
import com.jetbrains.rdclient.daemon.util.getBackendDumpSync

class DumpProtocolHintsAction : DumpAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val editor = CommonDataKeys.EDITOR.getData(e.dataContext) ?: return

    // The tagging lambda labels backend hint inlay models as "inlay" and returns null for every
    // other model.
    val highlightersDump = getBackendDumpSync(editor, true) {
      if (it !is HintInlayHighlighterModel) return@getBackendDumpSync null
      "inlay"
    }

    val highlightersTab = TextDiffPresentationData(
      title = "Backend Version",
      text = highlightersDump
    )

    // The range from 0 to the text length covers the whole document. Inlays that are no longer
    // valid are dropped before annotation.
    val inlays = editor.inlayModel
      .getInlineElementsInRange(0, editor.document.textLength)
      .filter { it.isValid }

    val text = editor.document.text
    val inlayDump = annotateTextWithInlays(text, inlays)
    val inlaysTab = TextDiffPresentationData(
      title = "Editor Inlay Model Version",
      text = inlayDump
    )

    // The backend text is the original side and the editor text is the modified side, so the diff
    // shows where the two inlay sets disagree. The project is passed as it is and may be null.
    RdInternalShowTextDiffManager.showDiff(
      project = e.project,
      frameTitle = "Hints Models",
      originalTab = highlightersTab,
      modifiedTab = inlaysTab
    )
  }
}
