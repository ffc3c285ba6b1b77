/*
 * Maps remote document ids to virtual files under a named protocol, either looking them up or
 * assigning them.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdDocumentId

interface FrontendRdDocumentFileSystem {
  val protocol: String

  fun findFile(documentId: RdDocumentId): VirtualFile?

  fun assignFile(documentId: RdDocumentId, file: VirtualFile)
}
