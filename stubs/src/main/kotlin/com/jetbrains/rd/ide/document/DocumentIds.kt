// Stand-in for the remote-development platform's helpers of document ids.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.ide.model.RdFileDocumentId

/** A document of a file on this machine's disk. */
fun RdFileDocumentId.isLocalFile(): Boolean = protocol == LocalFileSystem.PROTOCOL
