/*
 * Classifies editor range highlighters by the backend properties attached to them, derives their
 * attribute key, severity and error stripe color, and temporarily fades backend highlighters
 * around an edit. Most predicates build on isBackendHighlighter, which requires a backend
 * attribute id and excludes the caret-dependent bulb id. The attribute key, its name and the
 * severity all come from the HighlightInfo recovered from the highlighter. vanishHighlighters
 * collects matching highlighters that overlap the word at the edit start and registers a restoring
 * action for each on the lifetime. Only then does it set ERASE_MARKER on them.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.editorActions.SelectWordUtil
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.InvalidDataException
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.editor.markup.getBackendProperties
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.plusAssign
import com.jetbrains.rdclient.daemon.SuggestionSeveritiesProvider
import com.jetbrains.rdclient.daemon.highlighters.foldings.foldingInfo
import com.jetbrains.rdclient.daemon.highlighters.gutterMarks.FrontendGutterIconRenderer
import com.jetbrains.rdclient.daemon.highlighters.inlays.inlayInfo
import com.jetbrains.rdclient.util.idea.component1
import com.jetbrains.rdclient.util.idea.component2
import java.awt.Color

/**
 * Exact-range models map to EXACT_RANGE. All others highlight every line the range touches.
 */
fun HighlighterModel.toIdeaTargetArea(): HighlighterTargetArea {
  return if (isExactRange) HighlighterTargetArea.EXACT_RANGE else HighlighterTargetArea.LINES_IN_RANGE
}

val RangeHighlighter.text: String
  get() = document.getText(TextRange(startOffset, endOffset))

/**
 * A highlighter with backend properties whose attribute id is the bulb id is not counted, and
 * neither is one without backend properties.
 */
val RangeHighlighter.isBackendHighlighter: Boolean
  get() = backendAttributeId != null && !isBackendBulb

val RangeHighlighter.isBackendLineMarker: Boolean
  get() = isBackendHighlighter && this.lineMarkerRenderer != null

val RangeHighlighter.isBackendInlay: Boolean
  get() = isBackendHighlighter && this.inlayInfo != null

val RangeHighlighter.isBackendFolding: Boolean
  get() = isBackendHighlighter && this.foldingInfo != null

val RangeHighlighter.isBackendBulb: Boolean
  get() = backendAttributeId == "CaretDependentBulb"

val HighlighterModel.isBackendBulb: Boolean
  get() = properties.attributeId == "CaretDependentBulb"

val RangeHighlighter.isBackendGutterMark: Boolean
  get() = isBackendHighlighter
          && !isBackendBulb
          && this.gutterIconRenderer is FrontendGutterIconRenderer

/**
 * Both a separator color and a placement must be set; either alone is not enough.
 */
val RangeHighlighter.isBackendMethodSeparator: Boolean
  get() = isBackendHighlighter
          && this.lineSeparatorColor != null
          && this.lineSeparatorPlacement != null

/**
 * Unlike isBackendHighlighter, this also holds for the caret-dependent bulb.
 */
val RangeHighlighter.isFromBackend: Boolean
  get() = getBackendProperties(this) != null

val RangeHighlighter.backendAttributeId: String?
  get() = getBackendProperties(this)?.attributeId
val RangeHighlighter.backendDemoTextTag: String?
  get() = getBackendProperties(this)?.demoTextTag

/**
 * Throws for any highlighter without backend properties or with a null attribute id.
 */
val RangeHighlighter.backendAttributeIdOrThrow: String
  get() = backendAttributeId ?: throw InvalidDataException("this isn't a backend highlighter")
val RangeHighlighter.backendDemoTextTagOrThrow: String
  get() = backendDemoTextTag ?: throw InvalidDataException("this isn't a backend highlighter")

/**
 * Falls back to the backend id text. When neither a key nor backend properties exist, this yields
 * "attributeId=null".
 */
val RangeHighlighter.attributeKeyName: String
  get() = attributeKey?.externalName ?: "attributeId=${backendAttributeId}"

val RangeHighlighter.attributeKey: TextAttributesKey?
  get() = this.highlightInfoType?.attributesKey

/**
 * Null when no HighlightInfo is attached to the highlighter; attributeKey, attributeKeyName and
 * severity all derive from this value.
 */
val RangeHighlighter.highlightInfoType: HighlightInfoType?
  get() = HighlightInfo.fromRangeHighlighter(this)?.type

/**
 * For key name K and offsets 3 to 8, this gives {"K"; (3, 8)}.
 */
fun RangeHighlighter.prettyPrint(): String {
  return "{\"${attributeKeyName}\"; (${startOffset}, ${endOffset})}"
}

fun HighlighterModel.prettyPrint(): String {
  return "{id=${id}; attributeId=${properties.attributeId}; (${start}, ${end})}"
}

/**
 * Only a HighlightInfoTypeImpl yields a severity here; any other type gives null.
 */
val RangeHighlighter.severity: HighlightSeverity?
  get() = (this.highlightInfoType as? HighlightInfoType.HighlightInfoTypeImpl)?.getSeverity(null)

/**
 * Takes the first non-null color, in order: forced attributes, the forced key's attributes in the
 * scheme, then the attributes derived from severity.
 */
fun HighlightInfo.getErrorStripeColor(colorsScheme: EditorColorsScheme): Color? {
  return forcedTextAttributes?.errorStripeColor
    ?: colorsScheme.getAttributes(forcedTextAttributesKey)?.errorStripeColor
    ?: attributesFromSeverity(this, colorsScheme)?.errorStripeColor
}

/**
 * Severities outside the listed ones give a null key, and the result is then whatever the scheme
 * returns for a null key.
 */
fun attributesFromSeverity(info: HighlightInfo, colorsScheme: EditorColorsScheme): TextAttributes? {
  val attributesKey: TextAttributesKey? = when (info.severity) {
    HighlightSeverity.ERROR -> CodeInsightColors.ERRORS_ATTRIBUTES
    HighlightSeverity.WARNING -> CodeInsightColors.WARNINGS_ATTRIBUTES
    SuggestionSeveritiesProvider.SUGGESTION_SEVERITY -> SuggestionSeveritiesProvider.SUGGESTION
    HighlightSeverity.WEAK_WARNING -> CodeInsightColors.WEAK_WARNING_ATTRIBUTES
    HighlightSeverity.INFORMATION -> CodeInsightColors.INFORMATION_ATTRIBUTES
    HighlightSeverity.GENERIC_SERVER_ERROR_OR_WARNING -> CodeInsightColors.GENERIC_SERVER_ERROR_OR_WARNING
    else -> null
  }
  return colorsScheme.getAttributes(attributesKey)
}

/**
 * Fade verifiable highlighters over [range] of [editor] (extended to the word at its start), e.g. after some backspace.
 * When [lifetime] terminates, this gets undone.
 *
 * Note that 'fading' is done by setting TextAttributes.ERASE_MARKER
 */
fun vanishHighlighters(lifetime: Lifetime, range: TextRange, editor: Editor) {
  if (!lifetime.isAlive) return

  // Passing true creates the document's markup model if none exists yet.
  val model = DocumentMarkupModel.forDocument(editor.document, editor.project, true) as MarkupModelEx

  // Throws IllegalArgumentException while the document is in a bulk update.
  require(!editor.document.isInBulkUpdate)

  // Only the start offset is widened to the identifier word there, and that word replaces the
  // whole range. For example, an edit at offset 5 inside "fooBar" at 3..9 affects 3..9. With no
  // word found, the original range is kept.
  val wordTextRange = SelectWordUtil.getWordOrLexemeSelectionRange(editor, range.startOffset, SelectWordUtil.JAVA_IDENTIFIER_PART_CONDITION) ?: range
  val (start, end) = wordTextRange

  val highlighters = mutableListOf<RangeHighlighterEx>() // set once to ERASE_MARKER, and once back from kept `textAttributes`.

  // Each branch of the processor returns true, so iteration always continues through every
  // overlapping highlighter.
  model.processRangeHighlightersOverlappingWith(start, end) { highlighter ->
    if (!shouldBeVanished(highlighter)) return@processRangeHighlightersOverlappingWith true

    // Skips highlighters without attributes, and those already erased by an earlier call, so the
    // saved value is never ERASE_MARKER itself.
    val textAttributes = highlighter.getTextAttributes(null) ?: return@processRangeHighlightersOverlappingWith true
    if (textAttributes == TextAttributes.ERASE_MARKER) return@processRangeHighlightersOverlappingWith true

    highlighters.add(highlighter)

    // Each highlighter gets its own restoring action that captures its original attributes. A
    // highlighter that became invalid by then is left alone.
    lifetime += {
      if (highlighter.isValid) {
        highlighter.setTextAttributes(textAttributes)
      }
    }
    true
  }
  // Attributes are changed only after processing ends, not while the markup model is being walked.
  for (h in highlighters) {
    h.setTextAttributes(TextAttributes.ERASE_MARKER)
  }
}

/**
 * Only verifiable backend highlighters qualify. The loop walks the fallback chain, so a key that
 * is, or falls back to, an HTML tag, unused element or injected fragment key is kept visible.
 */
private fun shouldBeVanished(h: RangeHighlighterEx): Boolean {
  val properties = getBackendProperties(h) ?: return false
  if (!properties.isVerifiable) return false
  var attributesKey: TextAttributesKey? = h.attributeKey
  while (attributesKey != null) {
    val externalName = attributesKey.externalName
    if (externalName == "HTML_TAG"
        || externalName == CodeInsightColors.NOT_USED_ELEMENT_ATTRIBUTES.externalName
        || externalName == EditorColors.INJECTED_LANGUAGE_FRAGMENT.externalName) { // text in injected languages
      return false
    }
    attributesKey = attributesKey.fallbackAttributeKey
  }
  return true
}
