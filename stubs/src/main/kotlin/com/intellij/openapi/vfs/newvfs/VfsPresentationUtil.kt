// Stand-in for the host platform's presentation of files: the background colour of a file (its
// scope's file colour); the frontend's projects define none.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color

object VfsPresentationUtil {
  @JvmStatic
  fun getFileBackgroundColor(project: Project, file: VirtualFile): Color? = null
}
