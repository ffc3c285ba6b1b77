/*
 * Holds per-session state that maps each document to its model, fetched as a service of the client
 * session.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document

internal class PerProtocolData {
  val documentToModel = mutableMapOf<Document, DocumentModel>()

  companion object {
    // The cast throws if the app session is not also a ClientSession.
    fun getInstance(session: ClientAppSession) = (session as ClientSession).service<PerProtocolData>()
  }
}
