/*
 * Turns code vision highlighter models from the rd protocol into platform code vision entries
 * attached to range highlighters. accept selects the models, initialize converts the protocol
 * entry and stores it on the highlighter, compare checks whether an existing inlay highlighter
 * matches a model, and move rebuilds a model at new offsets. The handler holds no fields.
 */
package com.intellij.platform.frontend.split.daemon

import com.intellij.codeInsight.codeVision.codeVisionEntryOnHighlighterKey
import com.intellij.codeInsight.codeVision.ui.renderers.CodeVisionInlayRendererBase
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ide.model.CodeVisionHighlighterModel
import com.jetbrains.rd.ide.model.CounterCodeVisionEntry
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RichTextCodeVisionEntry
import com.jetbrains.rd.ide.model.TextCodeVisionEntry
import com.jetbrains.rd.ide.model.ZeroWidthCodeVisionEntry
import com.jetbrains.rd.ide.model.ZombieCodeVisionEntry
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator
import com.jetbrains.rdclient.util.idea.ui.toRichText

internal class FrontendCodeVisionModelHandler : IProtocolHighlighterModelHandler {
  /**
   * Only code vision models are handled. initialize and move cast without checking, so they rely
   * on being called only for models this accepts.
   */
  override fun accept(model: HighlighterModel): Boolean = model is CodeVisionHighlighterModel

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    model as CodeVisionHighlighterModel

    // Each protocol entry kind maps to the platform class of the same name. Extra actions are
    // always empty, and any other kind fails with IllegalStateException.
    val codeVisionEntryModel = when (val codeVisionEntry = model.codeVisionEntry) {
      is CounterCodeVisionEntry -> {
        com.intellij.codeInsight.codeVision.ui.model.CounterCodeVisionEntry(
          count = codeVisionEntry.count,
          text = codeVisionEntry.text,
          providerId = codeVisionEntry.providerId,
          icon = codeVisionEntry.icon?.fromModel(),
          longPresentation = codeVisionEntry.longPresentation,
          tooltip = codeVisionEntry.tooltip,
          extraActions = emptyList())
      }
      is RichTextCodeVisionEntry -> {
        // Rich text is converted against the current theme's popup background colour.
        com.intellij.codeInsight.codeVision.ui.model.RichTextCodeVisionEntry(
          providerId = codeVisionEntry.providerId,
          text = codeVisionEntry.text.toRichText(JBUI.CurrentTheme.Popup.BACKGROUND),
          icon = codeVisionEntry.icon?.fromModel(),
          longPresentation = codeVisionEntry.longPresentation,
          tooltip = codeVisionEntry.tooltip,
          extraActions = emptyList())
      }
      is TextCodeVisionEntry -> {
        com.intellij.codeInsight.codeVision.ui.model.TextCodeVisionEntry(
          text = codeVisionEntry.text,
          providerId = codeVisionEntry.providerId,
          icon = codeVisionEntry.icon?.fromModel(),
          longPresentation = codeVisionEntry.longPresentation,
          tooltip = codeVisionEntry.tooltip,
          extraActions = emptyList())
      }
      is ZombieCodeVisionEntry -> {
        com.intellij.codeInsight.codeVision.ui.model.ZombieCodeVisionEntry(
          providerId = codeVisionEntry.providerId,
          longPresentation = codeVisionEntry.longPresentation,
          tooltip = codeVisionEntry.tooltip,
          icon = codeVisionEntry.icon?.fromModel(),
          count = codeVisionEntry.count,
          text = codeVisionEntry.text)
      }
      is ZeroWidthCodeVisionEntry -> {
        com.intellij.codeInsight.codeVision.ui.model.ZeroWidthCodeVisionEntry(providerId = codeVisionEntry.providerId)
      }
      else -> error("Unknown CodeVisionInlayModel")
    }

    // The converted entry is kept in the highlighter's user data under
    // codeVisionEntryOnHighlighterKey rather than being returned.
    highlighter.putUserData(codeVisionEntryOnHighlighterKey, codeVisionEntryModel)
  }

  /**
   * Matches only when the highlighter is also an inlay with a code vision renderer. The rest of
   * the comparison is delegated to HighlighterModelAgnosticComparator.
   */
  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean {
    if (model !is CodeVisionHighlighterModel) return false
    if (highlighter !is Inlay<*>) return false
    if (highlighter.renderer !is CodeVisionInlayRendererBase) return false

    return HighlighterModelAgnosticComparator.compare(model, highlighter)
  }

  /**
   * Only the offsets change; id, document version and the other fields are copied. A model moved
   * from 10..20 to 15..25 therefore differs only in its range.
   */
  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as CodeVisionHighlighterModel
    return model.move(startOffset, endOffset)
  }

  /**
   * Builds a new model instead of mutating this one, passing every field through except
   * startOffset and endOffset.
   */
  fun CodeVisionHighlighterModel.move(startOffset: Int, endOffset: Int): CodeVisionHighlighterModel {
    return CodeVisionHighlighterModel(
      codeVisionEntry = codeVisionEntry,
      layer = layer,
      isExactRange = isExactRange,
      documentVersion = documentVersion,
      isGreedyToLeft = isGreedyToLeft,
      isGreedyToRight = isGreedyToRight,
      isThinErrorStripeMark = isThinErrorStripeMark,
      textToHighlight = textToHighlight,
      textAttributesKey = textAttributesKey,
      id = id,
      properties = properties,
      startOffset = startOffset,
      endOffset = endOffset)
  }

  companion object {
    /**
     * Each call returns a new Lazy, so two calls yield two distinct handlers once initialised.
     */
    fun getOrCreate(): Lazy<FrontendCodeVisionModelHandler> = lazy { FrontendCodeVisionModelHandler() }
  }
}
