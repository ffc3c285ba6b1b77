/*
 * Finds an editor's PSI file through its project, giving null when the editor has no project. Also
 * builds a log category from a text control id.
 */
package com.jetbrains.rdclient.editors

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.document.createLogCategory
import com.jetbrains.rd.ide.model.TextControlId

fun Editor.getPsiFile(): PsiFile? {
  val project = project ?: return null
  val psiDocumentManager = PsiDocumentManager.getInstance(project)
  return psiDocumentManager.getPsiFile(document)
}

/**
 * Appends the tab index and kind to the document's category, separated by commas.
 */
fun TextControlId.createLogCategory(): String = "${documentId.createLogCategory()}, $tabIndex, $kind"
