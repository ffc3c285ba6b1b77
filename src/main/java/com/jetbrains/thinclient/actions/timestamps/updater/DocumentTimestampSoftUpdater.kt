/*
 * Moves a document timestamp to the version the frontend currently holds. It finds the document's
 * synchronizer through the frontend app session reached from the project in the data context.
 * There are two ways out: if the context has no project, the model comes back silently. If the
 * synchronizer is missing or of another kind, a warning is logged and the model comes back too.
 */
package com.jetbrains.thinclient.actions.timestamps.updater

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.DocumentTimestampModel
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.actions.cwm.updater.FrontendActionTimestampSoftUpdater
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.document.FrontendDocumentHost

class DocumentTimestampSoftUpdater : FrontendActionTimestampSoftUpdater<DocumentTimestampModel> {
  companion object {
    private val logger = Logger.getInstance(DocumentTimestampSoftUpdater::class.java)
  }

  override fun softUpdate(frontendId: String, dataContext: DataContext, timestampSetModel: DocumentTimestampModel): DocumentTimestampModel {
    // The version is only taken from a patch engine synchronizer; otherwise the model is kept as is
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return timestampSetModel
    val documentId = timestampSetModel.documentId
    // Synchronizers are held per app session, so the project serves only to reach that session.
    val documentSynchronizer = FrontendDocumentHost.getInstance(project.frontendProjectSession.appSession).getSynchronizer(documentId)
    // A null synchronizer also fails this check and ends in the warning branch.
    if (documentSynchronizer !is PatchEngineDocumentSynchronizer) {
      logger.warn("Could not find synchronizer for ${documentId.printToString()}. Timestamp update is not performed")
      return timestampSetModel
    }

    // The document id is carried over and only the version changes. For example, a model at
    // version 3 whose synchronizer is at 5 comes back at 5.
    return DocumentTimestampModel(documentId, documentSynchronizer.version)
  }
}
