/*
 * Runs console filtering on the backend and not in the frontend, because the light applyFilter
 * pass returns nothing. The heavy pass cuts a copied fragment into frames and sends each frame's
 * text with the filter kind to the provider's applyFilter call. It maps the returned highlighters
 * into result items positioned in the full document. Replies come asynchronously and are handled
 * at most once per frame while the project lifetime lasts. Subclasses supply the provider and may
 * override how a highlighter becomes a hyperlink.
 */
package com.jetbrains.rdclient.filters

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.FilterMixin
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.intellij.util.Consumer
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.ApplyFilterContext
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterProviderModel
import com.jetbrains.rd.platform.daemon.TextAttributesRegistrationHost
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.adviseOnce

abstract class FrontendHeavyFilter(val project: Project, val kind: FilterKind) : Filter, FilterMixin {

    override fun shouldRunHeavy(): Boolean {
        return true
    }

    abstract fun getFilterProvider(): FilterProviderModel?

    override fun applyFilter(line: String, entireLength: Int) : Filter.Result? {
        return null
    }

    override fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: Consumer<in FilterMixin.AdditionalHighlight>) {
        // With no provider, or in unit test mode, no request is made and nothing is highlighted.
        val filterProvider = getFilterProvider() ?: return
        if (application.isUnitTestMode) return
        val filterFrameBuffer = FrontendHeavyFilterFrameBuffer(copiedFragment)
        for (frame in filterFrameBuffer) {
            val result = filterProvider.applyFilter.start(ApplyFilterContext(frame.getText(), kind))
            // The consumer may be called long after this method returns, once for each frame that
            // yields items.
            result.result.adviseOnce(project.lifetime) {
                when (it) {
                    is RdTaskResult.Success -> {
                        val items = mutableListOf<Filter.ResultItem>()
                        // Highlighter offsets are relative to the highlight range start, so a
                        // range of 100 to 160 gives maxOffset 60, and highlighters starting at 60
                        // or beyond are dropped.
                        val maxOffset = frame.highlightRange.endOffset - frame.highlightRange.startOffset
                        for (highlighter in it.value) {
                            if (highlighter.start < maxOffset) {
                                val textAttributes = TextAttributesRegistrationHost.getInstance().getTextAttributes(highlighter.textAttributesKey)
                                val hyperlinkInfo = createHyperlinkInfo(highlighter, frame)
                                // Example: highlight start 100, startOffset 1000, and highlighter
                                // 10 to 20 give the document range 1110 to 1120.
                                items.add(Filter.ResultItem(frame.highlightRange.startOffset + highlighter.start.toInt() + startOffset, frame.highlightRange.startOffset + highlighter.end.toInt() + startOffset, hyperlinkInfo, textAttributes))
                            }
                        }

                        // Frames with nothing left to show send no empty highlight.
                        if (items.isEmpty()) return@adviseOnce

                        consumer.consume(FilterMixin.AdditionalHighlight(items))
                    }
                    is RdTaskResult.Cancelled -> {
                        LOG.debug("Request has been canceled")
                    }
                    is RdTaskResult.Fault -> {
                        LOG.error("Request has faulted")
                    }
                }
            }
        }
    }

    /**
     * Only hyperlink highlighters get link info, which carries the provider's navigate call and
     * the frame used to build navigation context.
     */
    open fun createHyperlinkInfo(highlighter: FilterHighlighterModelBase, frame: FrontendHeavyFilterFrame): HyperlinkInfo? {
        if (highlighter is FilterHyperlinkModel) {
            return FrontendHyperlinkInfo(kind, getFilterProvider()!!.navigate, highlighter, frame)
        }

        return null
    }

    companion object {
        private val LOG = Logger.getInstance(FrontendHeavyFilter::class.java)
    }
}
