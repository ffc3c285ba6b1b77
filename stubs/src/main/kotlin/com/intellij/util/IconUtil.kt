// Stand-in for the host platform's icon helpers: a file's icon is the first one a file icon provider
// gives (extension point "com.intellij.fileIconProvider"), else the plain text file's.
package com.intellij.util

import com.intellij.icons.AllIcons
import com.intellij.ide.FileIconProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

object IconUtil {
  @JvmStatic
  fun computeFileIcon(file: VirtualFile, flags: Int, project: Project?): Icon = FileIconProvider.iconOf(file, flags, project) ?: AllIcons.FileTypes.Text
}
