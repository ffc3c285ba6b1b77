/*
 * Application service that routes frontend editors to markup listeners once those editors finish
 * loading. Aggregators are grouped by project, and null is a valid key. attachAggregator
 * subscribes to editor-binding events and hands each matching editor to its aggregator, while
 * attachListener connects one listener to one editor directly. Both go through performWhenLoaded,
 * which defers the work to the UI thread and to the editor's async load, and drops it if the
 * editor or the lifetime died in the meantime.
 */
package com.jetbrains.rdclient.daemon.highlighters

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.impl.text.AsyncEditorLoader
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.util.application
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

@Service
class MarkupListenerManager {
  companion object {
    val instance: MarkupListenerManager
      get() = service()
  }

  private val _aggregators = mutableMapOf<Project?, MutableList<MarkupListenerAggregator>>()

  fun getAggregators(project: Project?): List<MarkupListenerAggregator> = _aggregators[project] ?: listOf()

  fun getAggregatorsForAllProjects(): List<MarkupListenerAggregator> = _aggregators.values.flatten()

  fun attachAggregator(
    lifetime: Lifetime,
    aggregator: MarkupListenerAggregator
  ) {
    // The per-project list is tied to the project's lifetime, or lives for good when the project
    // is null. The aggregator itself is dropped from that list when the given lifetime ends.
    val aggregators = _aggregators[aggregator.project] ?: run {
      _aggregators.addUnique(aggregator.project?.getLifetime() ?: Lifetime.Eternal, aggregator.project, mutableListOf())
    }
    aggregators.addUnique(lifetime, aggregator)

    // The bus connection is disposed together with the lifetime, so no further editors reach this
    // aggregator after it ends.
    application.messageBus.connect(lifetime.createNestedDisposable())
      .subscribe(FrontendTextControlHostListener.TOPIC, object : FrontendTextControlHostListener {
        override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
          // Only editors with the same document and project pass. canHandleEditor is asked again
          // after the load, because its answer may change while waiting.
          if (editor.document != aggregator.document) return
          if (editor.project != aggregator.project) return

          if (!aggregator.canHandleEditor(editor as EditorImpl)) return

          performWhenLoaded(lifetime, editor) {
            if (!aggregator.canHandleEditor(editor as EditorImpl)) return@performWhenLoaded
            aggregator.handleEditor(lifetime, editor)
          }
        }
      })
  }

  fun attachListener(
    lifetime: Lifetime,
    editor: Editor,
    listener: FrontendMarkupAdapterListener
  ) = performWhenLoaded(lifetime, editor) {
    // Unlike handleEditor, this listener is not tracked in any list and gets no bulk removal at
    // the end.
    val markupContributor = FrontendMarkupHost.getMarkupContributor(editor)!!
    val markupAdapter = markupContributor.markupAdapter
    listener.afterBulkAdd(markupAdapter.allHighlighters.toList())
    markupAdapter.addListener(lifetime, listener)
  }

  private fun performWhenLoaded(lifetime: Lifetime, editor: Editor, action: () -> Unit) {
    ApplicationManager.getApplication().invokeLater {
      AsyncEditorLoader.performWhenLoaded(editor) {
        if (editor.isDisposed) return@performWhenLoaded
        if (lifetime.isNotAlive) return@performWhenLoaded
        action()
      }
    }
  }
}
