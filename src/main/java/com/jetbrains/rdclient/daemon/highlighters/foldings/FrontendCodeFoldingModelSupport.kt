/*
 * Sets up folding for a markup model that belongs to an editor; markup bound only to a document
 * gets no handler. For an editor, a folding listener reports local expand and collapse changes to
 * the backend through the events model, a folding adapter is attached through
 * `MarkupListenerManager`, and a `FrontendCodeFoldingModelHandler` is returned. The listener
 * collects state changes during one folding batch and sends them together when the batch ends.
 * Changes made while `foldingStateChangeFromBackend` is set are skipped, so backend-driven folding
 * is not echoed back.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.editor.markup.getBackendId
import com.jetbrains.rd.ide.model.CodeFoldingEventsModel
import com.jetbrains.rd.ide.model.FoldRegionStateChangeEvent
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ui.bedsl.extensions.ignoreOnReentrancy
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager
import com.jetbrains.rdclient.daemon.util.isBackendFolding

open class FrontendCodeFoldingModelSupport : IProtocolHighlighterModelSupport {
  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, document: Document): IProtocolHighlighterModelHandler? {
    return null;
  }

  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, editor: Editor): IProtocolHighlighterModelHandler? {
    val expandedCallbackFactory = FrontendCodeFoldingManager.getInstance().foldingExpandedCallbackFactory

    // For editor markup, this is the model that `FrontendCodeFoldingModelExtension` creates under
    // the same key.
    val codeFoldingEventsModel = IFrontendProtocolMarkupExtension.getExtension(markupModel, CODE_FOLDING_EVENTS_MODEL_EXTENSION_KEY)

    // Registering the listener needs `EditorEx`; it is removed when the lifetime's nested
    // disposable ends. Without `EditorEx`, local fold changes are not reported, but the adapter
    // and handler are still set up.
    if (editor is EditorEx) {
      editor.foldingModel.addListener(
        MyFoldingListener(editor, codeFoldingEventsModel),
        lifetime.createNestedDisposable()
      )
    }
    else {
      LOG.warn("Cannot sync foldings state because the editor doesn't implement EditorEx interface: editor.class=${editor.javaClass.simpleName}")
    }

    val foldingEditorModelAdapter = FrontendEditorFoldingModelAdapter(
      editor,
      codeFoldingEventsModel.foldInitializationInProgress,
      expandedCallbackFactory,
    )

    MarkupListenerManager.instance.attachListener(lifetime, editor, foldingEditorModelAdapter)

    return FrontendCodeFoldingModelHandler()
  }


  /**
   * One listener exists per editor; it turns local fold region state changes into events keyed by
   * the backend id of the matching folding highlighter.
   */
  private class MyFoldingListener(
    private val editor: EditorEx,
    private val codeFoldingEventsModel: CodeFoldingEventsModel,
  ) : FoldingListener {
    private val changesAccumulator = mutableListOf<FoldRegionStateChangeEvent>()

    override fun onFoldRegionStateChange(region: FoldRegion) {
      // Runs only when the change does not come from the backend, so regions folded on backend
      // request are not reported back.
      foldingStateChangeFromBackend.ignoreOnReentrancy {
        val backendId = findBackendIdForFoldRegion(region)
        if (backendId != null) {
          changesAccumulator.add(FoldRegionStateChangeEvent(backendId, region.isExpanded))
        } else {
          LOG.trace { "backendId was not for FoldRegion (${region.startOffset}, ${region.endOffset})" }
        }
      }
    }

    /**
     * Fires the whole batch once per folding operation and then empties it; a batch with no
     * collected changes sends nothing.
     */
    override fun onFoldProcessingEnd() {
      if (changesAccumulator.isEmpty()) return;
      codeFoldingEventsModel.foldRegionsStatesChanged.fire(changesAccumulator)
      changesAccumulator.clear()
    }

    /**
     * Returns the id of the first backend folding highlighter whose offsets equal the region's
     * exactly, stopping the scan once found. For a region 10..20, a highlighter at 8..20 is
     * skipped, while one at 10..20 matches; if none match, the result is null.
     */
    private fun findBackendIdForFoldRegion(region: FoldRegion): Long? {
      var backendId: Long? = null
      editor.markupModel.processRangeHighlightersOverlappingWith(region.startOffset, region.endOffset) {
        if (it.startOffset == region.startOffset && it.endOffset == region.endOffset) {
          if (it.isBackendFolding) {
            backendId = it.getBackendId()
            return@processRangeHighlightersOverlappingWith false;
          }
        }
        true;
      }
      return backendId
    }

  }

  companion object {
    private val LOG = logger<FrontendCodeFoldingModelSupport>()
  }
}
