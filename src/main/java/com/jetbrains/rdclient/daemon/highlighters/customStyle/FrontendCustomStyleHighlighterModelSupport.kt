/*
 * Factory that supplies a FrontendCustomStyleHighlighterModelHandler for each markup model. The
 * handler depends only on the application-wide EditorColorsManager, so the lifetime, project,
 * session, markup model and document passed in do not shape it.
 */
package com.jetbrains.rdclient.daemon.highlighters.customStyle

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport

class FrontendCustomStyleHighlighterModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(
    lifetime: Lifetime,
    project: Project?,
    session: ClientAppSession,
    markupModel: RdMarkupModel,
    document: Document
  ): IProtocolHighlighterModelHandler {
    val editorColorsManager = EditorColorsManager.getInstance()
    return FrontendCustomStyleHighlighterModelHandler(editorColorsManager)
  }
}
