// Stand-in for the host platform's PSI of editors.
package com.intellij.psi.util

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

object PsiEditorUtil {
  /** The PSI file of the editor's document; fails for an editor without a project or a document without PSI. */
  @JvmStatic
  fun getPsiFile(editor: Editor): PsiFile = PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document)!!
}
