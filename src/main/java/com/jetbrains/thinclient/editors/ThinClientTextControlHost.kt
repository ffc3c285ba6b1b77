/*
 * Sets up thin-client text controls by creating an editor synchronizer for each control, the model
 * it starts from, and the editor's file and highlighter. These are overrides of
 * FrontendTextControlHost. createModel takes its starting caret state from initialState, which
 * numbers the editor's carets and reads the document version from the document's synchronizer.
 * createSynchronizer needs the document host to already hold a synchronizer for the control's
 * document. When isRhizomeAdEnabled is set, it returns a FakeEditorSynchronizer instead of the
 * engine-backed one.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.isRhizomeAdEnabled
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.editor.FakeEditorSynchronizer
import com.jetbrains.rd.ide.editor.createModelCaretState
import com.jetbrains.rd.ide.editor.setId
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.PatchEngineTextControlModel
import com.jetbrains.rd.ide.model.RdCaretId
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.TextControlExtension
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlInitialState
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.patches.engine
import com.jetbrains.rdclient.services.RdVirtualFilesProvider
import com.jetbrains.thinclient.document.ThinClientDocumentHost

private val logger = Logger.getInstance(ThinClientTextControlHost::class.java)

class ThinClientTextControlHost(session: ClientAppSession) : FrontendTextControlHost(session) {
  companion object {
    /**
     * Casts whatever instance the base lookup returns for the project, so it throws
     * ClassCastException if that is a different FrontendTextControlHost subclass.
     */
    fun getInstance(project: Project): ThinClientTextControlHost {
      return FrontendTextControlHost.getInstance(project) as ThinClientTextControlHost
    }
  }

  override fun createSynchronizer(textControlLifetime: Lifetime,
                                  editor: Editor,
                                  projectSession: ClientProjectSession?,
                                  session: ClientAppSession,
                                  textControlId: TextControlId,
                                  textControl: TextControlModel,
                                  textControlDisposable: Disposable): EditorSynchronizer {
    // The lookup runs before the flag check, so a missing document synchronizer raises an error
    // even when the fake synchronizer would have been returned.
    val documentSynchronizer = ThinClientDocumentHost.getInstance(session)
                                 .getSynchronizer(textControlId.documentId) ?: error("document synchronizer")
    if (isRhizomeAdEnabled) {
      return FakeEditorSynchronizer(textControlLifetime, textControlId, textControl, editor, session)
    }
    return ThinClientEditorSynchronizer.create(session, textControlLifetime, textControlId, textControl, editor, documentSynchronizer, session.engine)
  }

  override fun createModel(editorId: TextControlId, editor: Editor, textControlExtensions: Array<TextControlExtension>): TextControlModel {
    // The model is marked as created on the frontend, and its caret state comes from the editor at
    // creation time.
    return PatchEngineTextControlModel(
      null,
      CreationSide.Frontend,
      textControlExtensions,
      initialState(editor)
    )
  }

  // Ids follow list position, so with three carets the first gets id 1 and the last gets id 3.
  private fun initialState(editor: Editor): TextControlInitialState {
    // caret ids are 1-based
    editor.caretModel.allCarets.forEachIndexed { id, caret ->
      caret.setId(RdCaretId(true, id.toLong() + 1L))
    }
    val document = editor.document
    val documentSynchronizer = document.getDocumentSynchronizer(session)
    // Without a synchronizer the error is logged and the model starts from initialDocVersion
    // instead of failing, but the cast still throws if the value is not an RdDocumentVersion.
    val documentVersion = (documentSynchronizer?.version ?: run {
      logger.error("There is no document synchronizer.")
      initialDocVersion
    }) as RdDocumentVersion
    val caretStates = editor.caretModel.createModelCaretState(documentVersion)
    return TextControlInitialState(caretStates)
  }

  override fun initEditor(documentId: RdDocumentId, ex: EditorEx, project: Project?) {
    // If no virtual file can be made for the document id, the editor keeps its current file and
    // highlighter.
    val file = RdVirtualFilesProvider.getInstance().tryCreateVirtualFile(documentId)
    if (file != null) {
      ex.file = file
      // A failure while creating the highlighter is logged and swallowed, so the editor stays
      // usable with its previous highlighter.
      kotlin.runCatching {
        ex.highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project, file)
      }.getOrElse { e ->
        logger.error("error during editor highlighter creation, keywords in the editor may be colored incorrectly", e)
      }
    }
  }
}
