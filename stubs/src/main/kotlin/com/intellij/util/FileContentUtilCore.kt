// Stand-in for the host platform's reparse of files: the PSI of the files is built anew in every
// open project on its next look-up.
package com.intellij.util

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiManagerImpl

object FileContentUtilCore {
  @JvmStatic
  fun reparseFiles(vararg files: VirtualFile) {
    for (project in ProjectManager.getInstance().openProjects) {
      val manager = PsiManager.getInstance(project) as? PsiManagerImpl ?: continue
      files.forEach(manager::dropPsi)
    }
  }
}
