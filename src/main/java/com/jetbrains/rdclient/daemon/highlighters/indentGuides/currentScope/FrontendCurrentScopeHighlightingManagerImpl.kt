/*
 * Keeps at most one scope marker per editor. Among the indent guide highlighters in the document
 * markup model that overlap the caret, it picks the one with the largest indent level and shows a
 * brace-style line marker over that range. The marker is stored in the editor's user data, so the
 * next update can compare ranges and replace the marker only when the scope changed.
 */
package com.jetbrains.rdclient.daemon.highlighters.indentGuides.currentScope

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.highlighting.BraceHighlightingHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.asTextRange
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.jetbrains.rdclient.daemon.highlighters.indentGuides.FrontendIndentGuideHighlighterModelHandler

class FrontendCurrentScopeHighlightingManagerImpl : FrontendCurrentScopeHighlightingManager {

  companion object {
    private val SCOPE_MARKER_IN_EDITOR_KEY: Key<RangeHighlighter> = Key.create("FrontendCurrentScopeHighlightingManagerImpl.SCOPE_MARKER_IN_EDITOR_KEY")
  }

  private val myCodeInsightSettings = CodeInsightSettings.getInstance()

  override fun updateCurrentScopeHighlighting(editor: Editor) {
    editor as? EditorEx ?: return
    val calculatedRange = tryCalculateCurrentScopeRange(editor)
    val existingHighlighter = editor.getUserData(SCOPE_MARKER_IN_EDITOR_KEY)

    // An unchanged range, or null on both sides, needs no work, so the marker is not recreated on
    // every caret move.
    if (calculatedRange == existingHighlighter?.asTextRange) return

    existingHighlighter?.dispose()
    // The key is cleared before the early return below, so a disposed marker is never left stored.
    editor.putUserData(SCOPE_MARKER_IN_EDITOR_KEY, null)

    if (calculatedRange == null) {
      // we have no range to set highlighter on
      return
    }

    // LINES_IN_RANGE marks whole lines, and the line marker renderer is set inside the add call.
    val highlighter = editor.markupModel.addRangeHighlighterAndChangeAttributes(
      null, calculatedRange.startOffset, calculatedRange.endOffset,
      0, HighlighterTargetArea.LINES_IN_RANGE, false,) {
      it.setLineMarkerRenderer(BraceHighlightingHandler.createLineMarkerRenderer(true))
    }

    editor.putUserData(SCOPE_MARKER_IN_EDITOR_KEY, highlighter)
  }

  private fun tryCalculateCurrentScopeRange(editor: EditorEx): TextRange? {
    if (!myCodeInsightSettings.HIGHLIGHT_SCOPE) {
      return null
    }

    // With false, no model is created, so a document without a markup model yields no scope.
    val markupModel = DocumentMarkupModel.forDocument(
      editor.document,
      editor.project,
      false
    ) as? MarkupModelEx ?: return null

    val caretOffset = editor.caretModel.currentCaret.offset
    var currentMaxIndentLevel: Int? = null
    var rangeOfCurrentMaxIndentLevel: TextRange? = null
    markupModel.processRangeHighlightersOverlappingWith(caretOffset, caretOffset) { highlighter ->
      val indentLevel = FrontendIndentGuideHighlighterModelHandler.getIndentLevel(highlighter)
      // Only a strictly greater level replaces the choice, so on ties the first one processed
      // wins, e.g. levels 4, 8, 8 keep the first 8.
      if (indentLevel != null && (currentMaxIndentLevel == null || currentMaxIndentLevel!! < indentLevel))
      {
        // found more indented one
        currentMaxIndentLevel = indentLevel
        rangeOfCurrentMaxIndentLevel = highlighter.asTextRange
      }
      true
    }
    return rangeOfCurrentMaxIndentLevel
  }

}
