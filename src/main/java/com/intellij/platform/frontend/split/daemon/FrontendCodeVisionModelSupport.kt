/*
 * Supplies protocol highlighter support with a code vision handler for each markup model it is
 * asked about, taken from FrontendCodeVisionModelHandler.getOrCreate().
 */
package com.intellij.platform.frontend.split.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport

/**
 * Gives each markup model the handler of the backend's code vision highlighters.
 */
internal class FrontendCodeVisionModelSupport : IProtocolHighlighterModelSupport {
  /**
   * None of the arguments are used, so the lifetime, project, session, markup model and document
   * have no effect on the handler returned.
   */
  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, document: Document): IProtocolHighlighterModelHandler {
    return FrontendCodeVisionModelHandler.getOrCreate().value
  }
}
