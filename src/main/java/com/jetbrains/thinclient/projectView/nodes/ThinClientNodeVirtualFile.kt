package com.jetbrains.thinclient.projectView.nodes

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithoutContent
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.thinclient.fs.ThinClientFileType

/*
 A content-less virtual file standing for a project view node; its parent is resolved lazily.
*/
internal class ThinClientNodeVirtualFile(
  name: String,
  private val nodePath: String,
  private val isDir: Boolean,
  val parentFileResolver: () -> VirtualFile?,
) : LightVirtualFile(name, ThinClientFileType.INSTANCE, ""), VirtualFileWithoutContent {

  override fun getPath(): String = nodePath

  /**
   * Resolved on every call rather than stored, so the parent reflects the model at the time it is
   * asked for.
   */
  override fun getParent(): VirtualFile? = parentFileResolver()

  override fun isDirectory(): Boolean = isDir


}
