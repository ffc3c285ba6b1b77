package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * The method has an empty default, so listeners override only what they need.
 */
interface FrontendDocumentHostListener {
  /**
   * [documentId] is the id of a shared document which was bound to [document] in [session].
   */
  fun documentBound(
    lifetime: Lifetime,
    session: ClientAppSession,
    documentId: RdDocumentId,
    documentModel: RdDocumentModel,
    document: Document,
  ) {
  }

  companion object {
    /**
     * NONE keeps events from being broadcast to other buses, and immediate delivery notifies
     * listeners synchronously.
     */
    @Topic.AppLevel
    val TOPIC = Topic(FrontendDocumentHostListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}
