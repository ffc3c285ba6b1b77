package com.jetbrains.rdclient.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Makes the handler of some kinds of highlighter models for each protocol markup model; null when
 * it has none for that markup.
 */
interface IProtocolHighlighterModelSupport {
  /**
   * The project may be null, so a handler must work without one.
   */
  fun createHandler(lifetime: Lifetime,
                    project: Project?,
                    session: ClientAppSession,
                    markupModel: RdMarkupModel,
                    document: Document): IProtocolHighlighterModelHandler?

  /**
   * An editor's markup gets the same handler as its document's unless a support says otherwise.
   */
  fun createHandler(lifetime: Lifetime,
                    project: Project?,
                    session: ClientAppSession,
                    markupModel: RdMarkupModel,
                    editor: Editor): IProtocolHighlighterModelHandler? {
    // Only the editor's document reaches the overload above; the editor itself is dropped.
    return createHandler(lifetime, project, session, markupModel, editor.document)
  }

  companion object {
    /**
     * Supports register under this extension point name.
     */
    val EP_NAME: ExtensionPointName<IProtocolHighlighterModelSupport> =
      ExtensionPointName.create("com.intellij.rdclient.daemon.protocolHighlighterModelSupport")
  }
}
