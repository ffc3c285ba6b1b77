/*
 * Turns document text into a string with tags around highlighter, inlay and folding ranges, for
 * dumping and comparing markup. Each function picks its items, may filter them, and passes four
 * things to HighlighterTextAnnotator.annotateWithTags: the text, the items, a comparator that
 * orders them, and functions that give each item's tag name and extra text. The highlighter
 * overloads take their tag names from HighlighterTagPrinter.getTagName unless the caller passes
 * another function.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.editor.markup.HighlighterTextAnnotator
import com.jetbrains.rd.ui.toSimpleText
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter
import com.jetbrains.rdclient.daemon.highlighters.foldings.foldingInfo
import com.jetbrains.rdclient.daemon.highlighters.inlays.FrontendInlayRenderer
import com.jetbrains.rdclient.daemon.highlighters.inlays.inlayInfo

fun annotateDocumentWithHighlighterTags(
  markup: MarkupModel,
  valueFilter: ((RangeHighlighter) -> Boolean)? = null,
  getTagName: (RangeHighlighter) -> String? = HighlighterTagPrinter::getTagName
): String {
  // The caller's filter runs first; only highlighters still valid are then annotated, so ranges
  // from disposed highlighters never appear.
  val highlighters = if (valueFilter != null)
    markup.allHighlighters.filter(valueFilter).asIterable()
  else markup.allHighlighters.asIterable()

  return annotateTextWithRangeHighlighters(markup.document.text, highlighters.filter { it.isValid }, getTagName)
}

fun annotateDocumentWithHighlighterTags(
  markupAdapter: FrontendMarkupAdapter,
  valueFilter: ((RangeHighlighter) -> Boolean)? = null,
  getTagName: (RangeHighlighter) -> String? = HighlighterTagPrinter::getTagName,
): String {
  val highlighters = if (valueFilter != null)
    markupAdapter.allHighlighters.filter(valueFilter).asIterable()
  else markupAdapter.allHighlighters.asIterable()

  // Unlike the MarkupModel overload, this passes highlighters on without an isValid check.
  return annotateTextWithRangeHighlighters(markupAdapter.document.text, highlighters, getTagName)
}

/**
 * By default the extra text is an empty string for every highlighter.
 */
fun annotateTextWithRangeHighlighters(
  text: String,
  highlighters: Iterable<RangeHighlighter>,
  getHighlighterTagName: (RangeHighlighter) -> String? = HighlighterTagPrinter::getTagName,
  getAdditionalText: (RangeHighlighter) -> String? = { "" }
): String {
  return HighlighterTextAnnotator.annotateWithTags(
    text,
    highlighters,
    RangeHighlighterComparator,
    getHighlighterTagName,
    getAdditionalText
  )
}

fun annotateTextWithHighlighterDumpData(text: String, highlighters: Iterable<HighlighterDumpData>): String {
  return HighlighterTextAnnotator.annotateWithTags(
    text,
    highlighters,
    HighlighterDumpData.HighlightersDumpDataComparator,
    { highlighterDumpData -> highlighterDumpData.tagName },
    { highlighterDumpData -> highlighterDumpData.additionalText }
  )
}

fun annotateTextWithInlays(
  text: String,
  inlays: Iterable<Inlay<*>>
): String {
  // Inlays are wrapped as InlaySegment and ordered by start offset alone, so ties keep their input
  // order. The cast needs every renderer to be a FrontendInlayRenderer, or it throws
  // ClassCastException.
  return HighlighterTextAnnotator.annotateWithTags(
    text,
    inlays.map { InlaySegment(it) },
    Comparator<InlaySegment> { o1, o2 -> compareValues(o1.startOffset, o2.startOffset) },
    { "inlay" },
    { segment ->
      (segment.inlay.renderer as FrontendInlayRenderer).info.text
        .let { toSimpleText(it) }
    }
  )
}

fun annotateTextWithInlayHighlighters(
  text: String,
  highlighters: Iterable<RangeHighlighter>
): String {
  return annotateTextWithInlayHighlighters(text, highlighters) { "inlay" }
}

fun annotateTextWithInlayHighlighters(
  text: String,
  highlighters: Iterable<RangeHighlighter>,
  rangeTagNamePrinter: (RangeHighlighter) -> String?
): String {
  // Only highlighters flagged as backend inlays are kept. Their extra text is the inlay info text
  // in simple form, or null when there is no inlay info.
  val inlayHighlighters = highlighters.filter { it.isBackendInlay }
  return HighlighterTextAnnotator.annotateWithTags(
    text,
    inlayHighlighters,
    FoldingHighlighterComparator,
    rangeTagNamePrinter,
  ) { rh ->
    rh.inlayInfo?.text?.let { toSimpleText(it) }
  }
}


fun annotateTextWithFoldingRegions(
  text: String,
  regions: Iterable<FoldRegion>
): String {
  // Every region gets the tag "folding", with its placeholder text as extra text.
  return HighlighterTextAnnotator.annotateWithTags(
    text,
    regions,
    FoldRegionComparator,
    { "folding" },
    { it.placeholderText }
  )
}

fun annotateTextWithFoldingHighlighters(
  text: String,
  highlighters: Iterable<RangeHighlighter>
): String {
  return annotateTextWithFoldingHighlighters(text, highlighters) { "folding" }
}

fun annotateTextWithFoldingHighlighters(
  text: String,
  highlighters: Iterable<RangeHighlighter>,
  rangeTagNamePrinter: (RangeHighlighter) -> String?
): String {
  // Only backend folding highlighters are kept. Their extra text is the placeholder from
  // foldingInfo, or null when there is none.
  val foldingHighlighters = highlighters.filter { it.isBackendFolding }
  return HighlighterTextAnnotator.annotateWithTags(
    text,
    foldingHighlighters,
    FoldingHighlighterComparator,
    rangeTagNamePrinter,
  ) { it.foldingInfo?.placeholderText }
}
