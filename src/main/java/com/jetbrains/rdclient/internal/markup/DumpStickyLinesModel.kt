/*
 * Dumps the editor's document text with every sticky line range from the platform's sticky lines
 * model wrapped in a STICKY_LINE tag.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.impl.stickyLines.StickyLinesModel
import com.jetbrains.rd.ide.editor.markup.HighlighterTextAnnotator
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rdclient.daemon.util.SegmentComparator

class DumpStickyLinesModel : DumpAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val dataContext = e.dataContext
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val stickyLinesModel = StickyLinesModel.getModel(project, editor.document)
    // If the document has no sticky lines model, it is treated as having no sticky lines.
    val stickyLines = stickyLinesModel?.allStickyLines ?: emptyList()

    dump(project) {
      // SegmentComparator orders the ranges. Every range gets the same STICKY_LINE name from the
      // first lambda and an empty string from the second.
      it.append(
        HighlighterTextAnnotator.annotateWithTags(editor.document.text,
                                                  stickyLines.map { stickyLine -> stickyLine.textRange() },
                                                  SegmentComparator,
                                                  { "STICKY_LINE" },
             {""})
      )
    }
  }
}
