// Stand-in for the host platform's providers of file icons (extension point "com.intellij.fileIconProvider"):
// the host shows the first icon a provider gives.
package com.intellij.ide

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

interface FileIconProvider {
  fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon?

  companion object {
    private val EP_NAME = ExtensionPointName<FileIconProvider>("com.intellij.fileIconProvider")

    /** The icon the host shows for the file. */
    @JvmStatic
    fun iconOf(file: VirtualFile, flags: Int, project: Project?): Icon? = EP_NAME.extensionList.firstNotNullOfOrNull { it.getIcon(file, flags, project) }
  }
}
