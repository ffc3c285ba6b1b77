/*
 * Bridges the platform's parameter-info popup to signature items held by a
 * FrontendParameterInfoMediator, which FrontendParameterInfoHost finds by the parameter list start
 * offset. On creation the mediator's items are wrapped in Ref objects and become the popup's rows.
 * Each update writes fresh items into those same Ref objects and selects the matched signature and
 * its current argument. updateUI then renders each Ref according to which of four item kinds it
 * holds.
 */
package com.jetbrains.rdclient.parameterInfo

import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.lang.parameterInfo.ParameterInfoUIContext.ParameterHtmlPresentation
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Ref
import com.jetbrains.rd.ide.model.HtmlRawSignatureItem
import com.jetbrains.rd.ide.model.RawSignaturePresentationItem
import com.jetbrains.rd.ide.model.RichTextRawSignatureItem
import com.jetbrains.rd.ide.model.SignatureItem
import com.jetbrains.rd.ide.model.SignatureItemModel
import com.jetbrains.rd.ide.parameterInfo.RichTextParameterInfoUIContext
import com.jetbrains.rd.ui.util.RichTextHtmlUtils

class FrontendParameterInfoHandler : ParameterInfoHandler<FrontendFakeParameterOwner, Ref<SignatureItemModel>> {

  companion object {
    /**
     * Null owner returned by both find methods when no mediator matches the list start, so the
     * platform gets nothing to show or update.
     */
    private val STOP_MARKER: FrontendFakeParameterOwner? = null
  }

  private fun getMediator(context: CreateParameterInfoContext): FrontendParameterInfoMediator? {
    return FrontendParameterInfoHost.getInstance(context.project)
      .getParameterInfoMediator(context.parameterListStart)
  }

  private fun getMediator(context: UpdateParameterInfoContext): FrontendParameterInfoMediator? {
    return FrontendParameterInfoHost.getInstance(context.project)
      .getParameterInfoMediator(context.parameterListStart)
  }

  override fun findElementForParameterInfo(context: CreateParameterInfoContext): FrontendFakeParameterOwner? {
    val mediator = getMediator(context) ?: return STOP_MARKER
    // Each item gets its own Ref, so later updates can replace the content without replacing the
    // rows the platform already holds.
    context.itemsToShow = mediator.items.map { Ref(it) }.toTypedArray()
    return FrontendFakeParameterOwner(context.file, context.editor, mediator.range)
  }

  override fun showParameterInfo(parameterOwner: FrontendFakeParameterOwner, context: CreateParameterInfoContext) {
    context.showHint(parameterOwner, context.parameterListStart, this)
  }

  override fun findElementForUpdatingParameterInfo(context: UpdateParameterInfoContext): FrontendFakeParameterOwner? {
    val mediator = getMediator(context) ?: return STOP_MARKER
    val refs = context.objectsToView as Array<Ref<SignatureItemModel>>
    val items = mediator.items
    // Refreshes the existing Ref objects index by index with the mediator's current items, reusing
    // the rows set up in findElementForParameterInfo.
    for (i in refs.indices) {
      refs[i].set(items[i])
    }
    return FrontendFakeParameterOwner(context.file, context.editor, mediator.range)
  }

  override fun updateParameterInfo(parameterOwner: FrontendFakeParameterOwner, context: UpdateParameterInfoContext) {
    val mediator = getMediator(context) ?: return
    val items = mediator.items
    val match = mediator.matchedSignature
    // matchedSignature is a row index; getOrNull gives null when there is no match or the index is
    // past the end, e.g. index 3 with three rows.
    val highlightedElement =
      if (match != null) (context.objectsToView as Array<Ref<SignatureItemModel>>).getOrNull(match) else null

    // The highlighted row is set only when several signatures are listed; with a single row it is
    // left unchanged.
    if (items.size > 1) {
      context.highlightedParameter = highlightedElement
    }

    (highlightedElement as? Ref<SignatureItemModel>)?.get()?.let {
      // The current parameter comes from the matched item's own argument index, and is set only
      // when that item is present.
      context.setCurrentParameter(it.currentArgumentIdx)
    }
  }

  override fun updateUI(ref: Ref<SignatureItemModel>, context: ParameterInfoUIContext) {
    val s = ref.get()
    when (s) {
      is SignatureItem -> {
        val activeParam = s.currentArgumentIdx
        val text = s.text
        // Bounds of the active parameter inside text; if the item has no entry for that index,
        // e.g. index 2 with two offsets, both bounds become -1.
        val start = s.startParamOffsets.getOrElse(activeParam, { -1 })
        val end = s.endParamOffsets.getOrElse(activeParam, { -1 })
        val bg = context.defaultParameterColor

        context.setupUIComponentPresentation(
          text, start, end, s.isDisabled, s.isDeprecated, false, bg
        )
      }
      is RichTextRawSignatureItem -> {
        // Contexts that can draw rich text and ask for it receive the item itself; all others
        // receive HTML built here.
        if (context is RichTextParameterInfoUIContext && context.needForwardRichTextSignature) {
          context.setupRawUIComponentPresentation(s)
        } else {
          val signature = s.signature
          val description = s.description
          val htmlText = buildString {
            // Each signature line is escaped and highlighted separately, so a two-line signature
            // becomes two HTML lines joined by one <br>.
            append(signature.lines.joinToString(separator = "<br>") { RichTextHtmlUtils.escapeAndHighlight(it) })
            if (description != null) {
              append("<p style=\"margin-top:0;margin-left:10px;\">")
              append(description.lines.joinToString(separator = "<br>") { RichTextHtmlUtils.escapeAndHighlight(it) })
              append("</p>")
            }
            // Plain HTML text carries no disabled or deprecated flags, so in unit test mode they
            // are appended as marker tags that show up in the text.
            if (ApplicationManager.getApplication().isUnitTestMode) {
              if (s.isDisabled) {
                append("<disabled/>")
              }
              if (s.isDeprecated) {
                append("<deprecated/>")
              }
            }
          }
          context.setupRawUIComponentPresentation(htmlText)
        }
      }
      is HtmlRawSignatureItem -> {
        context.setupRawUIComponentPresentation(s.htmlText)
      }
      is RawSignaturePresentationItem -> {
        // Each parameter keeps its name-and-type HTML, default value HTML and mismatch flag; the
        // current argument index is passed along with the list.
        val parameters = s.parameters.map { ParameterHtmlPresentation(it.nameAndTypeHtml, it.defaultValueHtml, it.isMismatched) }
        context.setupSignatureHtmlPresentation(parameters, s.currentArgumentIdx, s.separator, s.isDeprecated)
      }
    }
  }
}
