/*
 * Highlight info whose tooltip and description come from the backend, looked up by modelId through
 * a FrontendTooltipCalculator. When a TooltipModel arrives, updateData turns it into tooltip HTML
 * and a plain description, stores both in the base class, and completes one shared promise with
 * the description. requestDescription starts the calculation and returns that same promise.
 * Callers of the async description API therefore receive the text once the data arrives. The
 * promise is created at most once, so the callback and requestDescription share it whichever runs
 * first.
 */
package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.intellij.codeInsight.daemon.impl.AsyncDescriptionSupplier
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.lang.annotation.ProblemGroup
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.HtmlStringTooltipModel
import com.jetbrains.rd.ide.model.RichTooltipModel
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.ide.model.TooltipModel
import com.jetbrains.rd.ui.util.RichTextHtmlUtils
import com.jetbrains.rd.util.lifetime.isAlive
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

@Suppress("UnstableApiUsage")
class FrontendAsyncTooltipHighlightInfo(
  forcedTextAttributes: TextAttributes?,
  infoType: HighlightInfoType,
  range: TextRange,
  isAfterEOL: Boolean,
  val modelId: Long,
  tooltipProvider: FrontendTooltipProvider,
  problemGroup: ProblemGroup?
) : FrontendLazyTooltipHighlightInfo(forcedTextAttributes, infoType, range, isAfterEOL, problemGroup),
    AsyncDescriptionSupplier {

  val tooltipProvider = tooltipProvider

  /**
   * Marked volatile for the double-checked creation in getOrCreatePromise, since both the request
   * path and the calculator callback may reach it.
   */
  @Volatile
  private var updatePromise: AsyncPromise<String>? = null

  private val tooltipCalculator = object: FrontendTooltipCalculator(modelId, tooltipProvider) {
    // A null model or any other model type changes nothing and leaves the promise pending.
    override fun updateData(tooltipModel: TooltipModel?) {
      when (tooltipModel) {
        is StringTooltipModel -> {
          setToolTip(tooltipModel.text?.let { RichTextHtmlUtils.escapeToIdeaTooltip(it) })
          // The separator token becomes a newline only in the description; the tooltip keeps the
          // escaped raw text. When the text is null, the promise completes with null.
          val desc1 = tooltipModel.text?.replace("_HORIZONTAL_LINE_TOOLTIP_SEPARATOR_", "\n")
          setDescription(tooltipModel.text?.replace("_HORIZONTAL_LINE_TOOLTIP_SEPARATOR_", "\n"))
          getOrCreatePromise().setResult(desc1)
        }
        is HtmlStringTooltipModel -> {
          setToolTip(tooltipModel.htmlText)
          setDescription(tooltipModel.description)
          getOrCreatePromise().setResult(tooltipModel.description)
        }
        is RichTooltipModel -> {
          setToolTip(RichTextHtmlUtils.escapeToIdeaTooltip(tooltipModel.richText))
          // The description is the parts' plain text joined with no gap; parts "a" and "b" give
          // "ab".
          val desc1 = tooltipModel.richText.parts.joinToString("") { it.text }
            .replace("_HORIZONTAL_LINE_TOOLTIP_SEPARATOR_", "\n")
          setDescription(desc1)
          getOrCreatePromise().setResult(desc1)
        }
      }
    }
  }

  override fun requestDescription(): Promise<String> {
    calculateTooltip()
    return getOrCreatePromise()
  }

  override fun calculateTooltip() {
    // With a negative modelId no request is made, so a promise returned by requestDescription is
    // not completed here.
    if (modelId < 0) return
    if (tooltipProvider.lifetime.isAlive)
      tooltipCalculator.calculateTooltip()
  }

  private val promiseLocker = Object()
  private fun getOrCreatePromise(): AsyncPromise<String> {
    // Double-checked locking: the lock is taken only while no promise exists, and the inner check
    // stops a second promise from replacing the first.
    if (updatePromise == null) synchronized(promiseLocker) {
      if (updatePromise == null) {
        updatePromise = AsyncPromise()
      }
    }
    return updatePromise!!
  }
}
