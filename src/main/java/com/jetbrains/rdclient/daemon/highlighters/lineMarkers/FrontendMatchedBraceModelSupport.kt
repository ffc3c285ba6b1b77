/*
 * Creates a matched-brace handler for any document and ignores every argument, because the handler
 * holds no state and needs no project, session or markup model.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport

internal class FrontendMatchedBraceModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(lifetime: Lifetime,
                             project: Project?,
                             session: ClientAppSession,
                             markupModel: RdMarkupModel,
                             document: Document): IProtocolHighlighterModelHandler {
    // Builds a new instance on each call, so no handler is shared between documents.
    return FrontendMatchedBraceModelHandler()
  }
}
