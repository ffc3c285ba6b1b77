// Stand-in for the host platform's version control statuses of files and PSI elements: the frontend
// has no version control of its own, so nothing is changed.
package com.intellij.openapi.vcs

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

@Service(Service.Level.PROJECT)
class FileStatusManager {
  fun getStatus(file: VirtualFile): FileStatus = FileStatus.NOT_CHANGED

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileStatusManager = project.service()
  }
}

@Service(Service.Level.PROJECT)
class ElementStatusTracker {
  fun getElementStatus(element: PsiElement): FileStatus = FileStatus.NOT_CHANGED

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ElementStatusTracker = project.service()
  }
}
