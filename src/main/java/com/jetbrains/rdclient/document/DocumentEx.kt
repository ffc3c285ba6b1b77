/*
 * Extension helpers that read rd data attached to editors and documents. Editor-side data lives in
 * editor user data under keys owned by FrontendTextControlHost. Document-side data is a
 * DocumentModel (rd document id plus synchronizer) kept per client app session in
 * PerProtocolData.documentToModel, keyed by the Document itself. FrontendDocumentHost writes it
 * with putModel when a document is bound and clears it with removeModel when the binding lifetime
 * ends. Everything else only reads it, and readers get null for a document with no model in that
 * session.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.editors.FrontendTextControlHost

/**
 * Returns null for editors that have no id stored under the key.
 */
val Editor.textControlId: TextControlId?
  get() {
    return getUserData(FrontendTextControlHost.textControlIdKey)
  }

/**
 * Null when the editor has no synchronizer attached.
 */
val Editor.textControlModel: TextControlModel?
  get() = editorSynchronizer?.editorModel

val Editor.editorSynchronizer: EditorSynchronizer?
  get() {
    return getUserData(FrontendTextControlHost.textControlSynchronizerKey)
  }

/**
 * Reads the key from the session's FrontendTextControlHost service instance rather than through
 * the type name as editorSynchronizer does. The cast throws ClassCastException if appSession is
 * not a ClientSession.
 */
internal fun Editor.getEditorSynchronizer(appSession: ClientAppSession): EditorSynchronizer? {
  val frontendTextControlHost = (appSession as ClientSession).service<FrontendTextControlHost>()
                                ?: error("Can't find service for $appSession")

  return getUserData(frontendTextControlHost.textControlSynchronizerKey)
}

/**
 * Resolves the project's frontend app session and delegates to the session overload.
 */
fun Document.getDocumentSynchronizer(project: Project): DocumentSynchronizer? {
  return getDocumentSynchronizer(project.frontendProjectSession.appSession)
}

/**
 * Null when this document has no model registered in the session's PerProtocolData.
 */
internal fun Document.getDocumentSynchronizer(session: ClientAppSession): DocumentSynchronizer? {
  return PerProtocolData.getInstance(session).documentToModel[this]?.documentSynchronizer
}

/**
 * Associates a [RdDocumentId] and a [documentSynchronizer] with the current [Document] for the specified [session]
 */
internal fun Document.putModel(session: ClientAppSession, documentId: RdDocumentId, documentSynchronizer: DocumentSynchronizer) {
  val perProtocolData = PerProtocolData.getInstance(session)
  // Kotlin assert only checks when JVM assertions are enabled; otherwise a second putModel
  // silently replaces the earlier model.
  assert(!perProtocolData.documentToModel.containsKey(this)) { "Document $this with id $documentId already has a model" }
  perProtocolData.documentToModel[this] = DocumentModel(documentId, documentSynchronizer)
}

/**
 * Removing a document that has no model is a no-op.
 */
internal fun Document.removeModel(session: ClientAppSession) {
  val perProtocolData = PerProtocolData.getInstance(session)
  perProtocolData.documentToModel.remove(this)
}

private fun Document.getModel(session: ClientAppSession): DocumentModel? {
  val perProtocolData = PerProtocolData.getInstance(session)
  return perProtocolData.documentToModel[this]
}

/**
 * Uses the project's frontend app session, so the result matches getDocumentId(session) for that
 * session.
 */
internal fun Document.getDocumentId(project: Project): RdDocumentId? {
  val session = project.frontendProjectSession.appSession
  return getModel(session)?.documentId
}

internal fun Document.getDocumentId(session: ClientAppSession): RdDocumentId? {
  return getModel(session)?.documentId
}

internal fun Document.getCharAt(offset: Int): Char? {
  // Bounds-checked read: for a text of length 5, offsets 0 to 4 return a character, while -1 or 5
  // return null.
  return if (offset in 0 until textLength) immutableCharSequence[offset] else null
}
