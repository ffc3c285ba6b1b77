/*
 * Expands or collapses every fold region carrying the implementation mark, depending on the
 * constructor flag. It first has the code folding manager update the editor's regions, then takes
 * the full region list and sets the state of each marked region in a single batch operation. The
 * companion owns the mark key: setDefinitionMark writes it, and CollapseCodeBlockHandler reads it
 * through getDefinitionMark.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.codeInsight.folding.CodeFoldingManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class CollapseExpandImplementationsHandler(private val myExpand: Boolean) : CodeInsightActionHandler {

  override fun invoke(project: Project, editor: Editor, psiFile: PsiFile) {
    val foldingManager = CodeFoldingManager.getInstance(project)
    // Updated first so the region list read next reflects current folding.
    foldingManager.updateFoldRegions(editor)
    val allFoldRegions = editor.foldingModel.allFoldRegions

    val processor = Runnable {
      for (info in allFoldRegions) {
        // Regions whose mark is missing or false are left unchanged.
        if (info.getUserData(IMPLEMENTATION_MARK) == true) {
          info.isExpanded = myExpand
        }
      }
    }
    editor.foldingModel.runBatchFoldingOperation(processor)
  }

  override fun getElementToMakeWritable(currentFile: PsiFile): PsiElement? {
    // Null means no element has to be made writable, since the handler changes only folding state.
    return null
  }

  companion object {
    private val IMPLEMENTATION_MARK = Key.create<Boolean>("explicit.fold.region.implementation.mark")

    fun setDefinitionMark(region: FoldRegion, value: Boolean) {
      region.putUserData(IMPLEMENTATION_MARK, value)
    }

    fun getDefinitionMark(region: FoldRegion): Boolean? {
      return region.getUserData(IMPLEMENTATION_MARK)
    }
  }
}
