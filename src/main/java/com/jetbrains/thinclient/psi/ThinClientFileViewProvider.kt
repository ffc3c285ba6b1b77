/*
 * Gives each thin client virtual file a single PSI root in ThinClientLanguage.
 */
package com.jetbrains.thinclient.psi

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SingleRootFileViewProvider
import com.jetbrains.thinclient.fs.ThinClientLanguage

internal class ThinClientFileViewProvider(manager: PsiManager, virtualFile: VirtualFile) :
  SingleRootFileViewProvider(manager, virtualFile, true, ThinClientLanguage) {

  /**
   * Ignores the given project and file type and builds the root from ThinClientLanguage, so the
   * parser definition registered for that language picks the PsiFile class.
   */
  override fun createFile(project: Project, file: VirtualFile, fileType: FileType): PsiFile? {
    return createFile(ThinClientLanguage)
  }
}
