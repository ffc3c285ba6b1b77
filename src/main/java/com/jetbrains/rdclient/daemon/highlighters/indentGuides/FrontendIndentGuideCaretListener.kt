/*
 * Finds the indent guide for the code block around the caret among the document's frontend markup
 * highlighters, and enriches its hint with the start line of an invisible brace hint computed over
 * the protocol. getCaretIndentGuide and showHint both go through findIndentGuideHighlighter, which
 * keeps highlighters at the caret offset whose indent level matches the caret and then picks the
 * one starting latest. showHint starts an asynchronous call keyed by the highlighter's stored id.
 * The version counter is bumped on every caret move before the base handling runs, so a reply that
 * arrives after the caret has moved is dropped.
 */
package com.jetbrains.rdclient.daemon.highlighters.indentGuides

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.IndentGuideDescriptor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.IndentsModelCaretListener
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.InvisibleBraceHintModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost

class FrontendIndentGuideCaretListener(
  private val project: Project,
  private val editor: EditorImpl
) : IndentsModelCaretListener(editor) {

  override fun getCaretIndentGuide(event: CaretEvent): IndentGuideDescriptor? {
    // Returns null when the document has no markup contributor or adapter, so no caret guide is
    // reported.
    val adapter = FrontendMarkupHost.getMarkupContributor(project, editor.document)?.markupAdapter ?: return null
    val indentGuideHighlighter = findIndentGuideHighlighter(adapter) ?: return null
    return indentGuideHighlighter.toIndentGuideDescriptor(editor)
  }

  /**
   * Counts caret moves; showHint captures it before its request and compares it when the reply
   * arrives.
   */
  private var version = 0

  override fun showHint(newGuide: IndentGuideDescriptor) {
    val markupContributor = FrontendMarkupHost.getMarkupContributor(project, editor.document) ?: return
    val adapter = markupContributor.markupAdapter ?: return
    val indentGuideHighlighter = findIndentGuideHighlighter(adapter) ?: return
    // The storage maps the highlighter to the id the protocol call needs; without an id no request
    // is made.
    val highlighterId = markupContributor.storage.get(indentGuideHighlighter) ?: return

    // The pending call and its result subscription are both bound to this lifetime nested in the
    // project's.
    val callLifetime = project.lifetime.createNested()
    // Snapshot for the reply check: if it is captured as 3 and the caret moves before the reply,
    // version becomes 4 and the hint is skipped.
    val currentVersion = version
    val invisibleBraceHintProviderModel = with(FrontendIndentGuideProtocolMarkupExtension) { adapter.getInvisibleBraceHintProviderModel() } ?: return
    // start returning null means no call was made, so no hint is shown.
    val invisibleBraceHint = invisibleBraceHintProviderModel.getInvisibleBraceHint.start(callLifetime, highlighterId) ?: return
    invisibleBraceHint.result.adviseOnce(callLifetime) { result ->
      if (result !is RdTaskResult.Success<InvisibleBraceHintModel?>) {
        logger.warn("Invisible brace hint range calculation failed")
        return@adviseOnce
      }
      if (version != currentVersion) {
        return@adviseOnce
      }
      // A null model or range means there is nothing to add, so no hint is shown.
      val hintRange = result.value?.hintRange ?: return@adviseOnce
      // The hint range's start offset is turned into a logical line and passed as the code
      // construct start line.
      val codeConstructStartLine = editor.offsetToLogicalPosition(hintRange.startOffset).line
      super.showHint(newGuide.withCodeConstructStartLine(codeConstructStartLine))
    }
  }

  override fun caretPositionChanged(event: CaretEvent) {
    // Must run before super so that any reply still pending from the previous position is
    // discarded.
    ++version
    super.caretPositionChanged(event)
  }

  // guide for the current code block must be the innermost among the guides for code constructs covering caret position
  private fun findIndentGuideHighlighter(adapter: FrontendMarkupAdapter): RangeHighlighterEx? {
    val caretLogicalPosition = editor.caretModel.logicalPosition
    // caretColumn counts raw characters from the line start, while the logical column accounts for
    // tab expansion; the two differ on lines indented with tabs.
    val caretLineStartOffset = editor.logicalPositionToOffset(LogicalPosition(caretLogicalPosition.line, 0))
    val caretVisualColumn = caretLogicalPosition.column
    val caretOffset = editor.caretModel.offset
    val caretColumn = caretOffset - caretLineStartOffset
    return adapter.getHighlighters(caretOffset)
      .filter { 
        it.hasRightVisualIndentLevel(caretOffset, caretColumn, caretVisualColumn) &&
        shouldShowHint(editor, editor.offsetToLogicalPosition(it.startOffset).line)
      }
      .sortedByDescending {
        it.startOffset
      }
      .firstOrNull()
  }

  /**
   * Take [RangeHighlighterEx.getStartOffset] and calculate visual column of corresponding start of range.
   */
  fun RangeHighlighterEx.getStartVisualIndentLevel(): Int {
    val startLine = editor.offsetToLogicalPosition(startOffset).line
    val lineLength = editor.document.getLineEndOffset(startLine) - editor.document.getLineStartOffset(
      startLine)
    // Relies on the indent level being non-null, which hasRightVisualIndentLevel checks before
    // calling this.
    val indentLevel = getIndentLevel(this)!!
    val effectiveIndentGuideStartOffset =
      if (indentLevel <= lineLength) {
        editor.logicalPositionToOffset(LogicalPosition(startLine, 0)) + indentLevel
      }
      else {
        startOffset
      }
    // The visual column accounts for folding and soft wraps, so it can be compared with the
    // caret's column.
    return editor.offsetToVisualPosition(effectiveIndentGuideStartOffset).column
  }

  /**
   * Predicate for [highlighter] that answers on a question
   *
   * Is [highlighter] a code construct rendered at caret location
   * so that the user is able to visually estimate which part of code
   * does it occupy.
   *
   * Predicate returns `true` if [highlighter] visual indent level
   * is equal to column of caret start visual position (depicted with asterisks in the picture).
   *
   * ```
   *   .....████  // visual indent level 5
   *   .....****
   *   .....****
   *   ********** // visual indent level 10
   *   .....*****    
   *   ***       //  visual indent level 0
   * ```
   */
  fun RangeHighlighterEx.hasRightVisualIndentLevel(
    caretOffset: Int,
    caretColumn: Int,
    caretVisualColumn: Int
  ): Boolean {
    // Highlighters without an indent level never match.
    val indentLevel = getIndentLevel(this) ?: return false

    val highlightBracesSettingEnabled = CodeInsightSettings.getInstance().HIGHLIGHT_BRACES
    // These end checks come before the zero-indent check, so constructs at indent 0 can still
    // match when the caret is on their closing character or just past it.
    if (caretOffset == endOffset) {
      return highlightBracesSettingEnabled
    }

    val highlightScopeSettingEnabled = CodeInsightSettings.getInstance().HIGHLIGHT_SCOPE
    if (caretOffset == endOffset - 1) {
      return highlightBracesSettingEnabled || highlightScopeSettingEnabled
    }

    // Away from the end, guides at indent 0 are never chosen.
    if (indentLevel == 0) {
      return false
    }

    return when {
      // If the start is inside a folded region, the raw indent level is compared with the
      // character column; otherwise the start's visual column is compared, and only when scope
      // highlighting is on.
      editor.foldingModel.isOffsetCollapsed(startOffset) -> indentLevel == caretColumn
      else -> highlightScopeSettingEnabled && getStartVisualIndentLevel() == caretVisualColumn
    }
  }

  private fun RangeHighlighterEx.toIndentGuideDescriptor(editor: Editor): IndentGuideDescriptor? {
    // Returns null without an indent level; start and end lines are derived from the highlighter's
    // offsets.
    val indentLevel = getIndentLevel(this) ?: return null
    val startLine = editor.offsetToLogicalPosition(startOffset).line
    val endLine = editor.offsetToLogicalPosition(endOffset).line
    return IndentGuideDescriptor(indentLevel, startLine, endLine)
  }

  /**
   * Reads the indent level through the model handler, so the same lookup serves filtering and
   * descriptor building.
   */
  protected fun getIndentLevel(rangeHighlighter: RangeHighlighterEx): Int? = FrontendIndentGuideHighlighterModelHandler.getIndentLevel(rangeHighlighter)

  /**
   * Keeps the indent level, start line and end line, and adds the code construct start line taken
   * from the hint.
   */
  private fun IndentGuideDescriptor.withCodeConstructStartLine(codeConstructStartLine: Int) = IndentGuideDescriptor(
        indentLevel, codeConstructStartLine, startLine, endLine)

  companion object {
    private val logger = Logger.getInstance(FrontendIndentGuideCaretListener::class.java)
  }
}
