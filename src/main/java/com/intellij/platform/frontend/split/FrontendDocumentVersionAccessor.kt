/*
 * Reports a document's patch version for a project by reading the version from the document's rd
 * synchronizer and repackaging its value and hash as a DocumentPatchVersion.
 */
package com.intellij.platform.frontend.split

import com.intellij.ide.rpc.DocumentPatchVersion
import com.intellij.ide.rpc.DocumentPatchVersionAccessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdclient.document.getDocumentSynchronizer

private class FrontendDocumentVersionAccessor : DocumentPatchVersionAccessor {
  override fun getDocumentVersion(document: Document, project: Project): DocumentPatchVersion? {
    val sync = document.getDocumentSynchronizer(project)
    // Null when no synchronizer is found or its version is not an RdDocumentVersion.
    val rdDocVer = sync?.version as? RdDocumentVersion ?: return null
    return DocumentPatchVersion(rdDocVer.value, rdDocVer.hash)
  }
}
