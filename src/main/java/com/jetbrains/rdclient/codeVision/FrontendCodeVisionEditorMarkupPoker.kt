/*
 * Keeps the code vision lenses that arrive as markup highlighters in one frontend editor in step
 * with that editor's lens context. After subscribeForBackendEditor, a markup adapter listener
 * tracks lens highlighters in editorLenses. Any markup change, or an invalidation of all
 * providers, schedules a debounced poke. The poke runs on the EDT once no new request has come for
 * 100 ms and hands the valid lenses of enabled providers to the frontend context, or an empty list
 * when code vision is off. Every markup change is also published on a project-level topic.
 */
package com.jetbrains.rdclient.codeVision

import com.intellij.codeInsight.codeVision.CodeVisionHost
import com.intellij.codeInsight.codeVision.codeVisionEntryOnHighlighterKey
import com.intellij.codeInsight.codeVision.getCodeVisionEntryOrThrow
import com.intellij.codeInsight.codeVision.getLensContext
import com.intellij.codeInsight.codeVision.getLensContextIfCreated
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.impl.text.AsyncEditorLoader
import com.intellij.openapi.project.Project
import com.intellij.util.ui.update.DebouncedUpdates
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers

class FrontendCodeVisionEditorMarkupPoker(val project: Project, val textControlId: TextControlId, val editorLifetime: Lifetime, val editor: Editor) {
  /**
   * restartTimerOnAdd means each new request resets the 100 ms wait, so a burst of requests leads
   * to one pokeEditor run, 100 ms after the last request.
   */
  private val pokeEditorQueue = DebouncedUpdates.forScope(editorLifetime.coroutineScope,
                                                          CodeVisionHost::class.simpleName!! + " for ${textControlId.documentId}",
                                                          delay = 100.toDuration(DurationUnit.MILLISECONDS)).withContext(
    Dispatchers.EDT).restartTimerOnAdd(true).runLatest<Unit> {
    pokeEditor()
  }

  fun subscribeForBackendEditor() {
    // Only main or untyped editors in an editor tab, or at an unknown location, get backend
    // lenses. Any other editor returns without subscribing.
    if (!(editor.editorKind == EditorKind.MAIN_EDITOR || editor.editorKind == EditorKind.UNTYPED)) {
      return
    }
    if (!(textControlId.kind == TextControlLocation.EditorTab || textControlId.kind == TextControlLocation.Unknown)) {
      return
    }

    ApplicationManager.getApplication().invokeLater {
      // The editor must finish async loading first, and liveness is checked again because the
      // editor or either lifetime may end before then.
      AsyncEditorLoader.performWhenLoaded(editor) {
        val codeVisionHost = project.service<CodeVisionHost>()
        if (editor.isDisposed || editorLifetime.isNotAlive || codeVisionHost.codeVisionLifetime.isNotAlive) {
          return@performWhenLoaded
        }

        val markupContributor = FrontendMarkupHost.getInstance().findCodeVisionMarkupContributor(editor)
        markupContributor?.markupAdapter?.addListener(editorLifetime, object : FrontendMarkupAdapterListener {
          private fun RangeMarker.highlighterIsLens(): Boolean {
            return this.getUserData(codeVisionEntryOnHighlighterKey) != null
          }

          override fun afterUpdated(highlighter: RangeHighlighterEx) {
            schedulePokeEditor()
            onMarkupChanged(editor, highlighter)
          }

          override fun beforeRemoved(highlighter: RangeHighlighterEx) {
            if (highlighter.highlighterIsLens()) {
              editorLenses.remove(highlighter)
              schedulePokeEditor()
              // The lens is removed from the code vision model at once instead of waiting for the
              // debounced poke. The !! throws if the editor has no lens context yet.
              editor.getLensContextIfCreated()!!.codeVisionModel
                .removeLenses(listOf(highlighter))
            }
            onMarkupChanged(editor, highlighter)
          }

          override fun afterAdded(highlighter: RangeHighlighterEx) {
            if (highlighter.highlighterIsLens()) {
              editorLenses.add(highlighter)
              schedulePokeEditor()
            }
            onMarkupChanged(editor, highlighter)
          }
        })

        // Adds the lens highlighters that existed before the listener was attached, then requests
        // one poke so they are shown.
        markupContributor?.markupAdapter?.allHighlighters?.filter { it.getUserData(codeVisionEntryOnHighlighterKey) != null }?.forEach { editorLenses.add(it) }
        schedulePokeEditor()
      }
    }

    val codeVisionHost = project.service<CodeVisionHost>()
    codeVisionHost.invalidateProviderSignal.advise(editorLifetime) {
      // A poke is requested only when the invalidation targets this editor or every editor and
      // names no provider ids.
      if ((it.editor == null || it.editor == editor) && it.providerIds.isEmpty())
        schedulePokeEditor()
    }
  }

  /**
   * Holds highlighters that carry a code vision entry. The listener adds to it and removes from
   * it, and pokeEditor reads it.
   */
  val editorLenses: ArrayList<RangeHighlighter> = ArrayList()

  /**
   * The context is told that backend lenses are pending right away, on every request, while the
   * actual result update is debounced.
   */
  private fun schedulePokeEditor() {
    val frontendLensContext: FrontendEditorCodeVisionContext? = editor.getLensContext()?.frontendLensContext

    if (frontendLensContext == null) {
      Logger.getInstance(FrontendCodeVisionEditorMarkupPoker::class.java).warn("Can't get ${FrontendEditorCodeVisionContext::class.simpleName} to notify backend lenses")
      return
    }
    frontendLensContext.notifyPendingBackendLenses()
    pokeEditorQueue.queue(Unit)
  }

  private fun pokeEditor() {
    val codeVisionHost = project.service<CodeVisionHost>()
    if (editor.isDisposed || editorLifetime.isNotAlive || codeVisionHost.codeVisionLifetime.isNotAlive) {
      return
    }
    WriteIntentReadAction.run {
      val frontendLensContext = editor.getLensContext()?.frontendLensContext

      if (frontendLensContext == null) {
        Logger.getInstance(FrontendCodeVisionEditorMarkupPoker::class.java).warn("Can't get ${FrontendEditorCodeVisionContext::class.simpleName} to update backend lenses")
        return@run
      }

      if (!codeVisionHost.lifeSettingModel.isEnabled.value) {
        frontendLensContext.setBackendResults(listOf())
        return@run
      }

      // A worked case: with three tracked lenses, one no longer valid and one from a disabled
      // provider, only one is passed. getCodeVisionEntryOrThrow depends on every tracked
      // highlighter having an entry, which the checks in afterAdded and the seeding step ensure.
      frontendLensContext.setBackendResults(editorLenses.filter { it.isValid && !codeVisionHost.lifeSettingModel.disabledCodeVisionProviderIds.contains(
        it.getCodeVisionEntryOrThrow().providerId) })
    }
  }

  /**
   * Runs for every highlighter change, whether or not it is a lens.
   */
  fun onMarkupChanged(editor: Editor, highlighter: RangeHighlighterEx) {
    project.messageBus.syncPublisher(FrontendCodeVisionEditorMarkupPokerListener.TOPIC).onMarkupChanged(editor, highlighter)
  }
}
