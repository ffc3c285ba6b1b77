/*
 * Writes a dump of every highlighter in the current editor to a dump file. Each highlighter is
 * labelled by whether it came from the frontend or backend and whether it lives in the editor or
 * document markup model. createHighlightersDump tags the highlighters with temporary user data,
 * renders the annotated text, and strips the tags again in a finally block. getAdditionalText
 * reads those tags back during rendering, so it only works inside that window.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rdclient.daemon.util.HighlighterTagPrinter
import com.jetbrains.rdclient.daemon.util.annotateTextWithRangeHighlighters
import com.jetbrains.rdclient.daemon.util.isBackendHighlighter

class DumpAllHighlightersAction : DumpAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    dump(project) { dumpFile ->
      dumpFile.append(createHighlightersDump(e.dataContext, project))
    }
  }

  companion object {
    /**
     * Temporary markers, set only for the duration of one createHighlightersDump call.
     */
    private val IsFrontendHighlighterKey: Key<Boolean> = Key("IsFrontendHighlighterKey")
    private val IsEditorHighlighterKey: Key<Boolean> = Key("IsEditorHighlighterKey")

    fun createHighlightersDump(dataContext: DataContext, project: Project): String {
      val editor = dataContext.getData(CommonDataKeys.EDITOR) ?: return "Error: couldn't find editor"

      val editorHighlighters = editor.markupModel.allHighlighters
      // The true flag lets a document markup model be created if the document has none yet.
      val documentHighlighters = DocumentMarkupModel.forDocument(editor.document, project, true).allHighlighters
      try {
        for (hl in editorHighlighters) {
          hl.putUserData(IsEditorHighlighterKey, true)
          hl.putUserData(IsFrontendHighlighterKey, !hl.isBackendHighlighter)
        }
        // Document highlighters are tagged after editor ones, so a highlighter found in both lists
        // ends up marked DOCUMENT.
        for (hl in documentHighlighters) {
          hl.putUserData(IsEditorHighlighterKey, false)
          hl.putUserData(IsFrontendHighlighterKey, !hl.isBackendHighlighter)
        }

        val text = editor.document.text
        // Invalid highlighters are dropped before rendering, and a highlighter with no known tag
        // name prints as unknown.
        return annotateTextWithRangeHighlighters(text, (editorHighlighters + documentHighlighters).filter(RangeHighlighter::isValid), { HighlighterTagPrinter.getTagName(it) ?: "unknown" }, ::getAdditionalText)
      } finally {
        // Clearing the markers in finally keeps them off the highlighters even if rendering
        // throws.
        for (hl in editorHighlighters + documentHighlighters) {
          hl.removeUserData(IsEditorHighlighterKey)
          hl.removeUserData(IsFrontendHighlighterKey)
        }
      }
    }

    /**
     * Produces labels such as "FRONTEND DOCUMENT" or "BACKEND EDITOR". The non-null assertions
     * hold because every highlighter rendered was tagged beforehand.
     */
    private fun getAdditionalText(rangeHighlighter: RangeHighlighter): String {
      return (if (rangeHighlighter.getUserData(IsFrontendHighlighterKey)!!) "FRONTEND" else "BACKEND") + " " + if (rangeHighlighter.getUserData(IsEditorHighlighterKey)!!) "EDITOR" else "DOCUMENT"
    }
  }
}
