/*
 * Base class for per-document components that attach one markup listener to each editor they
 * accept. For each editor passed to handleEditor, the subclass creates a listener. That listener
 * first receives all of the document's current highlighters in one bulk add, then gets live
 * updates from the markup adapter. When the editor's lifetime ends, the listener gets a bulk
 * removal and leaves the listeners list.
 */
package com.jetbrains.rdclient.daemon.highlighters

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost

abstract class MarkupListenerAggregator(val project: Project?, val document: Document) {
  private val _listeners = mutableListOf<FrontendMarkupAdapterListener>()

  val listeners: List<FrontendMarkupAdapterListener>
    get() = _listeners

  protected abstract fun createListener(lifetime: Lifetime, editor: EditorImpl): FrontendMarkupAdapterListener

  abstract fun canHandleEditor(editor: EditorImpl): Boolean

  /**
   * The current highlighters are replayed before subscribing, so the listener starts from the full
   * set. On termination, the bulk removal is skipped if the editor is already disposed.
   */
  fun handleEditor(lifetime: Lifetime, editor: EditorImpl) {
    val listener = createListener(lifetime, editor)
    logger.debug("Creating $listener for editor: $editor")
    _listeners.add(listener)

    val markupContributor = FrontendMarkupHost.getMarkupContributor(project, document)!!
    val markupAdapter = markupContributor.markupAdapter

    listener.afterBulkAdd(markupAdapter.allHighlighters.toList())

    lifetime.onTermination {
      if (editor.isDisposed.not()) {
        listener.beforeBulkRemove(markupAdapter.allHighlighters.toList())
      }
      _listeners.remove(listener)
      logger.debug("Removing $listener for editor: $editor")
    }
    markupAdapter.addListener(lifetime, listener)
  }

  companion object {
    private val logger = Logger.getInstance(MarkupListenerAggregator::class.java)
  }
}
