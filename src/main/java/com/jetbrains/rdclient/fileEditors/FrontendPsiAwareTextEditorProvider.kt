/*
 * Supplies the main text editor for a text control id that comes with a backend model. It first
 * reuses an editor already bound to that id on the document. Otherwise it creates a main editor,
 * tags it with the kernel editor id, the async loader and the backend-bound marker, sets read-only
 * from the model and binds it to the text control host. While the Rhizome flag is on, the kernel
 * editor id is also kept on the document during creation and removed in finally.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.impl.EditorFactoryImpl
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.KERNEL_EDITOR_ID_KEY
import com.intellij.openapi.editor.impl.ad.isRhizomeAdRebornEnabled
import com.intellij.openapi.fileEditor.impl.text.AsyncEditorLoader
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.KernelAwareTextControlId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.platform.util.idea.toEditorKind
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import kotlin.jvm.optionals.getOrNull

class FrontendPsiAwareTextEditorProvider(private val textControlId: TextControlId,
                                         private val textControlModel: TextControlModel,
                                         private val host: FrontendTextControlHost,
                                         private val editorLifetime: Lifetime) : PsiAwareTextEditorProvider() {
  companion object {
    private val LOG: Logger = logger<FrontendPsiAwareTextEditorProvider>()
  }

  override fun initializeEditor(factory: EditorFactoryImpl,
                                effectiveDocument: Document,
                                project: Project,
                                file: VirtualFile,
                                highlighter: EditorHighlighter,
                                asyncLoader: AsyncEditorLoader): EditorImpl {
    // Check if there is already an editor bound to the provided textControlId
    val existingEditor = factory.editors(effectiveDocument, project).filter { it.textControlId == textControlId }.findFirst()
    // A match returns at once, so the same text control id never gets a second editor or a second
    // binding, and the kind check below is skipped for it.
    if (existingEditor.isPresent) {
      LOG.trace { "Found existing editor for document with provided textControlId. documentId=${textControlId.documentId.toDebugString()}, textControlId=${textControlId.toDebugString()}" }

      val editor = existingEditor.getOrNull()
      return editor as EditorImpl
    }

    val editorKind = textControlId.kind.toEditorKind()
    // Only MAIN_EDITOR passes, since this path always calls createMainEditor. Any other kind
    // throws IllegalArgumentException before the document's user data is touched.
    require(editorKind == EditorKind.MAIN_EDITOR) {
      "Invalid Editor Kind has been found for ${textControlId.toDebugString()}. Expected MAIN_EDITOR, but found ${editorKind.name}"
    }

    // This call sits outside the try, so if it throws, the finally removal does not run and an id
    // already on the document stays there.
    hackyPutEditorIdToDocument(effectiveDocument, textControlId)
    try {
      val editor = factory.createMainEditor(effectiveDocument, project, file, highlighter) {
        if (textControlId is KernelAwareTextControlId) {
          // The same kernel editor id is also stored on the editor itself, not only on the
          // document.
          it.putUserData(KERNEL_EDITOR_ID_KEY, EditorId.deserializeFromString(textControlId.kernelEditorId))
        }

        it.putUserData(AsyncEditorLoader.ASYNC_LOADER, asyncLoader)
        it.putUserData(FrontendTextControlHost.BackendBoundEditor, true)

        // A null or absent read-only value leaves the editor writable, and only an explicit true
        // makes it a viewer.
        it.isViewer = textControlModel.isReadonly.valueOrNull == true

        // The binding lifetime ends as soon as either editorLifetime ends or the editor is
        // disposed.
        host.bindTextControl(editorLifetime.intersect(it.disposable.createLifetime()), textControlId, textControlModel, it)
      }
      return editor
    }
    finally {
      // Runs whether creation succeeds or throws, so the next call's require check finds the
      // document slot empty.
      hackyRemoveEditorIdFromDocument(effectiveDocument)
    }
  }

  private fun hackyPutEditorIdToDocument(document: Document, textControlId: TextControlId) {
    if (isRhizomeAdRebornEnabled) {
      // The document's user data is read and written here only on the event dispatch thread, and
      // the assertion fails otherwise while the flag is on.
      ThreadingAssertions.assertEventDispatchThread()
      val existing = document.getUserData(KERNEL_EDITOR_ID_KEY)
      // Any id already present makes this throw instead of overwriting it.
      require(existing == null) {
        "editorId is not expected to be in document's user data but found $existing"
      }

      // A plain TextControlId puts nothing, so the document carries no id during creation even
      // with the flag on.
      if (textControlId is KernelAwareTextControlId) {
        val editorId = EditorId.deserializeFromString(textControlId.kernelEditorId)
        document.putUserData(KERNEL_EDITOR_ID_KEY, editorId)
      }
    }
  }

  private fun hackyRemoveEditorIdFromDocument(document: Document) {
    if (isRhizomeAdRebornEnabled) {
      ThreadingAssertions.assertEventDispatchThread()
      // The removal does not depend on the id type, so it also runs when nothing was put.
      document.removeUserData(KERNEL_EDITOR_ID_KEY)
    }
  }
}
