/*
 * Thin-client document host. It assigns document ids, builds patch-engine models and
 * synchronizers, and creates documents only for thin-client files. Documents on protocol files are
 * identified by their file id. When Rhizome is enabled, a FakeDocumentSynchronizer is used in
 * place of the patch-engine one. A registry flag controls whether a file's content must be present
 * before its document is created.
 */
package com.jetbrains.thinclient.document

import com.intellij.openapi.application.isRhizomeAdEnabled
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.remoteDev.tests.isDistributedTestMode
import com.intellij.util.application
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.DocumentVersionHolderImpl
import com.jetbrains.rd.ide.document.FakeDocumentSynchronizer
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.DocumentExtension
import com.jetbrains.rd.ide.model.PatchEngineDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.thinclient.fs.ThinClientVirtualFile

internal class ThinClientDocumentHost(session: ClientAppSession) : FrontendDocumentHost(session) {
  companion object {
    /**
     * Casts the session's host, so this throws ClassCastException if the registered host is of
     * another type.
     */
    fun getInstance(session: ClientAppSession): ThinClientDocumentHost {
      return FrontendDocumentHost.getInstance(session) as ThinClientDocumentHost
    }

    private val LOG = logger<ThinClientDocumentHost>()
  }

  override fun createDocumentSynchronizer(
    lifetime: Lifetime,
    documentId: RdDocumentId,
    ideaDocument: Document,
    documentModel: RdDocumentModel,
  ): DocumentSynchronizer {
    // Each new synchronizer gets its own version holder, which starts at initialDocVersion for
    // this id.
    val versionHolder = DocumentVersionHolderImpl(initialDocVersion, documentId)
    return if (isRhizomeAdEnabled) {
      FakeDocumentSynchronizer(
        lifetime, session,
        ideaDocument,
        documentModel,
        documentId,
        versionHolder,
      )
    } else {
      // Severed mode is on only in distributed test mode, and read actions may run while patches
      // are computed.
      PatchEngineDocumentSynchronizer(
        lifetime = lifetime,
        ideaDocument = ideaDocument,
        documentModel = documentModel,
        documentId = documentId,
        versionHolder = versionHolder,
        patchEngine = session.engine,
        isSeveredMode = application.isDistributedTestMode(),
        allowRunningReadActionsForPatchCalculation = true
      )
    }
  }

  override fun createModel(document: Document, extensions: List<DocumentExtension>): RdDocumentModel {
    // The model is marked as created on the frontend and carries the id returned by
    // getAndSetUniqueId.
    val documentId = getAndSetUniqueId(document)
    return PatchEngineDocumentModel(extensions, CreationSide.Frontend, true, documentId)
  }

  override fun createId(document: Document): RdDocumentId {
    val file = FileDocumentManager.getInstance().getFile(document)
    // Documents backed by a protocol file take their id from that file's id. Documents with no
    // file, or with another file type, fall back to the base id.
    return if (file != null && file is IProtocolVirtualFile) {
      RdDocumentIdWithFileId(file.fileId)
    } else {
      super.createId(document)
    }
  }

  override fun createDocumentFromVirtualFile(
    documentModel: RdDocumentModel,
    documentId: RdDocumentId,
    virtualFile: VirtualFile,
  ): Document? {
    // Only thin-client files are opened here, and any other file gives null.
    if (virtualFile !is ThinClientVirtualFile) {
      return null
    }

    // With no content and the flag on, FORBID_TEXT_GET is set before getDocument runs. The
    // document is then created empty and is filled later by the reset document change. This order
    // is required, because setting the flag after getDocument would come too late.
    if (!virtualFile.isContentAvailable() && isSkipContentEnabled) {
      if (LOG.isTraceEnabled) {
        LOG.trace(
          "Creating a document from file=${virtualFile.getName()} without it content." +
          " Will create an empty document instead and wait for the reset document change")
      }
      virtualFile.putUserData(IProtocolVirtualFile.FORBID_TEXT_GET, true)
    } else {
      if (LOG.isTraceEnabled) {
        LOG.trace(
          "Creating a document from file=${virtualFile.getName()} with content." +
          " Will create a document without waiting for the reset document change")
      }
    }

    val document = FileDocumentManager.getInstance().getDocument(virtualFile) ?: return null
    // With content present and the flag on, the document is tagged shouldNotWaitInitialChange so
    // it is not held back for the initial change. With the flag off, neither marker is set.
    if (isSkipContentEnabled && virtualFile.isContentAvailable()) {
      document.putUserData(shouldNotWaitInitialChange, true)
    }

    return document
  }

  /**
   * Read from the registry on each access, so a change applies to the next document created.
   */
  private val isSkipContentEnabled: Boolean
    get() = Registry.`is`("remoteDev.do.not.wait.document.content")
}
