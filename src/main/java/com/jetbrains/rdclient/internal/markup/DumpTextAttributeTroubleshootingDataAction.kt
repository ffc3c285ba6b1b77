/*
 * Combines three existing dumps for the current editor into one troubleshooting report: all
 * highlighters, the highlighter tree keys, and the text attribute fallback breakdown. Each section
 * starts with a banner line followed by a blank line and ends with a blank line.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.jetbrains.rd.platform.internal.DumpAction

internal class DumpTextAttributeTroubleshootingDataAction : DumpAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // Both a project and an editor are required, and the action silently returns without either.
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val markup = DocumentMarkupModel.forDocument(editor.document, project, true) as MarkupModelEx

    dump(project) { out ->
      out.appendLine("---- ---- ---- ---- Highlighter tree in editor ---- ---- ---- ----")
      out.appendLine()
      // This dump is built from the event's data context and project, while the next two sections
      // use the markup model fetched above.
      out.appendLine(DumpAllHighlightersAction.createHighlightersDump(e.dataContext, project))
      out.appendLine()

      out.appendLine("---- ---- ---- ---- Text attribute tree in editor ---- ---- ---- ----")
      out.appendLine()
      out.appendLine(DumpHighlighterTreeKeysAction.createTreeKeysDump(markup))
      out.appendLine()

      out.appendLine("---- ---- ---- ---- Text attribute structure breakdown ---- ---- ---- ----")
      out.appendLine()
      out.appendLine(DumpTextAttributeKeysBreakdownAction.createTextAttributeBreakDown(markup))
    }
  }
}
