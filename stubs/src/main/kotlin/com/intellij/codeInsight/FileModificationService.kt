// Stand-in for the host platform's check before code changes files: the files must be writable.
package com.intellij.codeInsight

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class FileModificationService private constructor() {
  fun preparePsiElementsForWrite(vararg elements: PsiElement): Boolean =
    elements.all { element -> (element as? PsiFile ?: element.containingFile)?.viewProvider?.virtualFile?.isWritable() != false }

  companion object {
    private val instance = FileModificationService()

    @JvmStatic
    fun getInstance(): FileModificationService = instance
  }
}
