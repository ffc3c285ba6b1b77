/*
 * Dumps the editor's document with tags marking the range highlighters that a subclass picks
 * through its filter.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rdclient.daemon.util.annotateDocumentWithHighlighterTags

abstract class DumpHighlighterTreeActionBase : DumpAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val dataContext = e.dataContext
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return

    // Passing true creates the document markup model if it is missing, so the cast always has a
    // model to work on.
    val markup = DocumentMarkupModel.forDocument(editor.document, project, true) as MarkupModelEx

    dump(project) {
      it.append(annotateDocumentWithHighlighterTags(markup, highlighterFilter))
    }
  }

  /**
   * The filter runs with each highlighter as its receiver and returns true for the highlighters to
   * tag.
   */
  abstract val highlighterFilter: RangeHighlighter.() -> Boolean
}
