/*
 * Turns an editor Document into an RPC value by binding it to the thin-client document host and
 * sending only its RdDocumentId. On receipt, the id is looked up among the frontend host's
 * synchronizers to get the document back.
 */
package com.jetbrains.thinclient.document

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.thinclient.frontendAppSession
import fleet.openmap.SerializedValue

internal class FrontendDocumentRpcSerializer : CustomTypeRpcSerializer<Document>(Document::class) {
  override fun serialize(value: Document): SerializedValue? {
    val documentSynchronizerId: RdDocumentId =
      ThinClientDocumentHost.getInstance(frontendAppSession).bindDocument(value) ?: return null
    return SerializedValue.fromDeserializedValue(documentSynchronizerId, FrontendRdDocumentIdSerializer)
  }

  override fun deserialize(serializedValue: SerializedValue): Document? {
    val documentId = serializedValue.get(FrontendRdDocumentIdSerializer)
    return FrontendDocumentHost.getInstance(frontendAppSession).getSynchronizer(documentId)?.document
  }
}
