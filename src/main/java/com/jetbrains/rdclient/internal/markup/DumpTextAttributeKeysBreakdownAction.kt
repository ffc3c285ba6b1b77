/*
 * Builds a text report of the fallback chains of the text attributes keys used by an editor's
 * highlighters. The action gets the document's markup model, and the companion function keeps one
 * valid highlighter per distinct key. Each kept key is then printed recursively together with its
 * fallback chain.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.internal.DumpAction

internal class DumpTextAttributeKeysBreakdownAction : DumpAction() {
  companion object {
    fun createTextAttributeBreakDown(
      markup: MarkupModelEx
    ) : String {
      // Highlighters keep the order that markup.allHighlighters yields, so a key's place in the
      // report is set by its first valid highlighter.
      val uniqueHighlighters = getAllUniqueHighlighters(markup)
      val result = StringBuilder()
      uniqueHighlighters.forEach {
        // The key is non-null here because getAllUniqueHighlighters skips highlighters that have
        // no key.
        prettyPrint(it.textAttributesKey!!, result)
      }
      return result.toString()
    }

    // Keeps the first valid highlighter for each distinct text attributes key
    private fun getAllUniqueHighlighters(
      markup: MarkupModelEx
    ): List<RangeHighlighter> {
      val uniqueHighlighters = mutableListOf<RangeHighlighter>()
      for (highlighter in markup.allHighlighters) {
        if (!highlighter.isValid || highlighter.textAttributesKey == null) continue
        // The linear search makes deduplication quadratic in the number of distinct keys kept.
        if (uniqueHighlighters.any { it.textAttributesKey == highlighter.textAttributesKey }) continue
        uniqueHighlighters.add(highlighter)
      }
      return uniqueHighlighters
    }


    /**
     * Recurses once per fallback level and stops at a null fallback, so a key A falling back to B,
     * with B having no fallback, prints "A (", "  fallback: B (", "    fallback: NULL", "  )",
     * ")".
     */
    fun prettyPrint(
      key: TextAttributesKey,
      result: StringBuilder,
      depth: Int = 0
    ) {
      val indent = "  "
      result.append(key.externalName).append(" (").appendLine()
      // The nested key's name goes on this same line after "fallback: ", and depth + 1 indents
      // only the lines that follow it.
      result.prettyPrintIndent(depth, indent).append(indent).append("fallback: ")
      val fallback = key.fallbackAttributeKey
      if (fallback == null) result.append("NULL").appendLine()
      else prettyPrint(fallback, result, depth + 1)
      result.prettyPrintIndent(depth, indent).append(")").appendLine()
    }

    /**
     * Appends indent depth times and returns the builder, so a call can be chained; a depth of 0
     * adds nothing.
     */
    private fun StringBuilder.prettyPrintIndent(depth: Int, indent: String): StringBuilder {
      (0 until depth).forEach { _ ->
        append(indent)
      }
      return this
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The action quietly does nothing when the event carries no project or no editor.
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val markup = DocumentMarkupModel.forDocument(editor.document, project, true) as MarkupModelEx

    dump(project) { out ->
      out.append(createTextAttributeBreakDown(markup))
    }
  }
}
