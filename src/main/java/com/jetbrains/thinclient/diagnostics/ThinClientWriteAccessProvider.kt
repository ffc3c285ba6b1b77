/*
 * Answers the platform's write-access questions for a frontend project by delegating to
 * ThinClientWriteAccessUtils, so the refusal message and its hyperlink match the editor hint.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.WritingAccessProvider
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel

class ThinClientWriteAccessProvider(val project: Project) : WritingAccessProvider() {
  /**
   * Returns the files that may not be written: an empty list grants all of them, otherwise the
   * whole input is refused.
   */
  override fun requestWriting(files: Collection<VirtualFile?>): Collection<VirtualFile?> =
    if (project.frontendProjectSession.protocolModel.readonlyMode.value == null &&
      ThinClientWriteAccessUtils.canEditFiles(project)) {
      listOf()
    }
    else files

  override fun isPotentiallyWritable(file: VirtualFile): Boolean =
    ThinClientWriteAccessUtils.canEditFiles(project)

  override fun getReadOnlyMessage(): String =
    ThinClientWriteAccessUtils.getReadOnlyMessage(project)
    ?: super.getReadOnlyMessage()

  override fun getHyperlinkListener() = ThinClientWriteAccessUtils.getHyperlinkListener()
}
