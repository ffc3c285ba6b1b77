/*
 * Supplies the live-template highlighter handler: createHandler ignores its lifetime, project,
 * session, markup model and document, and returns a new stateless
 * FrontendLiveTemplateHighlighterModelHandler on every call.
 */
package com.jetbrains.rdclient.daemon.highlighters.liveTemplates

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport

class FrontendLiveTemplateHighlighterModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(
    lifetime: Lifetime,
    project: Project?,
    session: ClientAppSession,
    markupModel: RdMarkupModel,
    document: Document
  ): IProtocolHighlighterModelHandler {
    // No per-document state is passed in, so every returned handler behaves the same.
    return FrontendLiveTemplateHighlighterModelHandler()
  }
}
