/*
 * Provides occurrence highlighter handlers only for editors. The document-based createHandler
 * returns null, while the editor-based overload returns a
 * FrontendOccurrenceHighlighterModelHandler bound to the given editor. That handler needs an
 * Editor to register and unregister its highlighters.
 */
package com.jetbrains.rdclient.daemon.highlighters.occurrenceHighlighters

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport

class FrontendOccurrenceHighlighterModelSupport : IProtocolHighlighterModelSupport {
  /**
   * No editor is available in this overload, so no handler can be built from a document alone.
   */
  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             document: Document): IProtocolHighlighterModelHandler? = null

  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             editor: Editor): IProtocolHighlighterModelHandler? {
    return FrontendOccurrenceHighlighterModelHandler(editor)
  }
}
