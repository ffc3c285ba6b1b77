// Stand-in for the remote-development platform's files that the backend serves.
package com.jetbrains.rd.ide.vfs

import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdFileId

interface IProtocolVirtualFile {
  val fileId: RdFileId
  val backendProtocol: String?

  companion object {
    /** Set on a file whose text must not be fetched from the backend. */
    @JvmField
    val FORBID_TEXT_GET = Key.create<Boolean>("IProtocolVirtualFile.FORBID_TEXT_GET")
  }
}
