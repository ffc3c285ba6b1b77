package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/**
 * The PSI file of this file's document; null when the file has no document (a binary file) or the
 * document no PSI.
 */
fun VirtualFile.getPsiFile(fileDocumentManager: FileDocumentManager, psiDocumentManager: PsiDocumentManager): PsiFile? =
  fileDocumentManager.getDocument(this)?.let { psiDocumentManager.getPsiFile(it) }
