// Stand-in for the host platform's languages injected into files (a project service); no injections
// are found here, so it caches nothing.
package com.intellij.lang.injection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

@Service(Service.Level.PROJECT)
class InjectedLanguageManager {
  /** Forgets what was injected into the file. */
  fun dropFileCaches(file: PsiFile) {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): InjectedLanguageManager = project.service()
  }
}
