/*
 * Gathers highlighter suppressors from the registered factories. A factory declines a document or
 * an editor by returning null, and the companion keeps only the non-null results, in extension
 * order. The editor overload falls back to the document one unless a factory overrides it.
 */
package com.jetbrains.rdclient.daemon.suppressors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Makes the suppressors of the highlighters of a document's or an editor's markup.
 */
interface HighlighterElementSuppressorFactory {
  fun createSuppressor(lifetime: Lifetime, session: ClientAppSession, document: Document): HighlighterElementSuppressor?

  fun createSuppressor(lifetime: Lifetime, session: ClientAppSession, editor: Editor): HighlighterElementSuppressor? =
    createSuppressor(lifetime, session, editor.document)

  companion object {
    val EP_NAME: ExtensionPointName<HighlighterElementSuppressorFactory> =
      ExtensionPointName.create("com.intellij.rdclient.daemon.highlighterElementSuppressorFactory")

    // Reads the extension list at call time, so a factory registered later affects only
    // suppressors created afterwards.
    fun createSuppressors(lifetime: Lifetime, session: ClientAppSession, document: Document): List<HighlighterElementSuppressor> =
      EP_NAME.extensionList.mapNotNull { it.createSuppressor(lifetime, session, document) }

    // Calls each factory's editor overload, so a factory that overrides it sees the editor, not
    // just its document.
    fun createSuppressors(lifetime: Lifetime, session: ClientAppSession, editor: Editor): List<HighlighterElementSuppressor> =
      EP_NAME.extensionList.mapNotNull { it.createSuppressor(lifetime, session, editor) }
  }
}
