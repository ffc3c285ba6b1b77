/*
 * Collapses the innermost expanded fold that contains the caret and carries either the code-block
 * mark or the implementation mark, then moves the caret to that fold's end. The code-block mark is
 * a Boolean stored as user data on the fold region through setCodeBlockMark. The search and the
 * collapse run inside one batch folding operation, and the caret is moved only after that batch
 * has finished.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.codeInsight.folding.CollapseBlockHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile

/**
 * The same as collapse expand implementation handler but working with block folders
 */
class CollapseCodeBlockHandler : CollapseBlockHandler {
  override fun invoke(project: Project, editor: Editor, file: PsiFile) {
    // Stays -1 when no fold qualifies, so the caret is left where it is.
    var targetCaretOffset = -1
    val foldingModel = editor.foldingModel
    foldingModel.runBatchFoldingOperation {
      val offset = editor.caretModel.offset
      val model = foldingModel as FoldingModelEx
      var minimalSuitableFold: FoldRegion? = null

      for (info in model.allFoldRegions) {
        // A fold qualifies only when it is expanded and its range holds the caret, ends included,
        // so a caret at either edge counts.
        if (info.isExpanded &&
            info.startOffset <= offset &&
            info.endOffset >= offset &&
            (info.getUserData(CODE_BLOCK_MARK) == true
             || CollapseExpandImplementationsHandler.getDefinitionMark(info) == true)
        ) {
          if (minimalSuitableFold != null) {
            // The current pick is replaced only by a fold nested inside it. With folds 0..100 and
            // 10..50 around offset 20, the 10..50 fold wins in either order, and a fold that only
            // overlaps the pick is ignored.
            if (minimalSuitableFold!!.startOffset <= info.startOffset &&
                minimalSuitableFold!!.endOffset >= info.endOffset
            ) {
              minimalSuitableFold = info
            }
          }
          else {
            minimalSuitableFold = info
          }
        }
      }

      minimalSuitableFold?.let {
        it.isExpanded = false
        targetCaretOffset = it.endOffset
      }
    }
    if (targetCaretOffset >= 0) {
      editor.caretModel.moveToOffset(targetCaretOffset)
    }
  }

  companion object {
    /**
     * Regions without this key read null, which fails the == true test above.
     */
    private val CODE_BLOCK_MARK = Key.create<Boolean>("explicit.fold.region.codeblock.mark")

    fun setCodeBlockMark(region: FoldRegion, value: Boolean) {
      region.putUserData(CODE_BLOCK_MARK, value)
    }
  }
}
