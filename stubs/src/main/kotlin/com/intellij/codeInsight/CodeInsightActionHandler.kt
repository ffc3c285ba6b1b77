// Stand-in for the host platform's handler of a code insight action in an editor.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface CodeInsightActionHandler {
  fun invoke(project: Project, editor: Editor, psiFile: PsiFile)

  /** The element that must be writable for the action; null when the action writes nothing. */
  fun getElementToMakeWritable(currentFile: PsiFile): PsiElement? = currentFile
}
