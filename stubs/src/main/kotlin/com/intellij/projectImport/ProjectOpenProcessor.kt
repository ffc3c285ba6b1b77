// Stand-in for the host platform's openers of local projects: the host asks the descriptor's
// processors, strong holders of project information first, which one opens a folder.
package com.intellij.projectImport

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

abstract class ProjectOpenProcessor {
  abstract fun getName(): String
  abstract fun canOpenProject(file: VirtualFile): Boolean
  open fun isStrongProjectInfoHolder(): Boolean = false
  abstract suspend fun openProjectAsync(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project?

  companion object {
    private val EP_NAME = ExtensionPointName<ProjectOpenProcessor>("com.intellij.projectOpenProcessor")

    /** Opens the local folder as a project through the processor that takes it; null when none opens it. */
    suspend fun openLocalProject(path: Path): Project? {
      val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: return null
      val processor = EP_NAME.extensionList.sortedByDescending { it.isStrongProjectInfoHolder() }.firstOrNull { it.canOpenProject(file) }
      return processor?.openProjectAsync(file, null, false)
    }
  }
}
