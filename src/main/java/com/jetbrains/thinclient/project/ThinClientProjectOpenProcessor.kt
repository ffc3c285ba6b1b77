/*
 * A project open processor that accepts every file but never opens one. Opening shows an error
 * dialog that names the file's path and then returns null.
 */
package com.jetbrains.thinclient.project

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.projectImport.ProjectOpenProcessor
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ThinClientProjectOpenProcessor : ProjectOpenProcessor() {
  override fun getName() = ""
  override fun canOpenProject(file: VirtualFile): Boolean {
    return true
  }

  override fun isStrongProjectInfoHolder(): Boolean {
    return true
  }

  override suspend fun openProjectAsync(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? {
    // The modal dialog must be shown on the EDT. projectToClose, which may be null, is passed as
    // the dialog's project.
    withContext(Dispatchers.EDT) {
      Messages.showErrorDialog(
        projectToClose,
        PlatformFrontendSplitBundle.message("project.open.processor.error.message", virtualFile.path),
        PlatformFrontendSplitBundle.message("project.open.processor.error.title")
      )
    }
    // Returning null tells the caller that no project was opened.
    return null
  }
}
