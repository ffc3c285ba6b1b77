// Stand-in for the host platform's code folding manager (a project service) and the handler that
// collapses the code block at the caret.
package com.intellij.codeInsight.folding

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class CodeFoldingManager {
  /** Builds the editor's fold regions again from its file. */
  abstract fun updateFoldRegions(editor: Editor)

  companion object {
    @JvmStatic
    fun getInstance(project: Project?): CodeFoldingManager = project!!.service<com.intellij.codeInsight.folding.impl.CodeFoldingManagerImpl>()
  }
}

/** Collapses the code block at the caret; one per language (extension point "com.intellij.codeInsight.folding.collapseBlockHandler"). */
interface CollapseBlockHandler {
  fun invoke(project: Project, editor: Editor, file: PsiFile)

  companion object {
    /** The handler of the language of the file. */
    @JvmStatic
    fun forLanguage(languageId: String): CollapseBlockHandler? =
      com.intellij.openapi.extensions.ExtensionsArea.getKeyedExtensions<CollapseBlockHandler>("com.intellij.codeInsight.folding.collapseBlockHandler")[languageId]
  }
}
