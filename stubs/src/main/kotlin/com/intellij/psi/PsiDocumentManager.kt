// Stand-in for the host platform's link between documents and PSI: the PSI file of a document is
// that of the document's file.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

class PsiDocumentManager(private val project: Project) {
  /** The PSI file of the document's file; null for a document without a file or a file without PSI. */
  fun getPsiFile(document: Document): PsiFile? =
    FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  /** Brings the PSI up to the documents' text: here the PSI of a file is made from its text when asked, so it always is. */
  fun commitAllDocuments() {}

  /** Brings the PSI of the document up to its text; as above, it always is. */
  fun commitDocument(document: Document) {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)!!
  }
}
