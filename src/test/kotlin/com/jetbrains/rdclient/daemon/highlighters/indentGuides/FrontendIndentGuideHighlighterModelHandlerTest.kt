package com.jetbrains.rdclient.daemon.highlighters.indentGuides

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rdclient.daemon.documentHighlighters
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** H18: an indent guide of the backend is painted at its lines and column, gives the scope at the caret, and goes when removed. */
class FrontendIndentGuideHighlighterModelHandlerTest {
  private fun guides(highlighters: List<RangeHighlighter>) = highlighters.filter { FrontendIndentGuideHighlighterModelHandler.getIndentLevel(it) != null }

  @Test
  fun `an indent guide of the backend is painted over its block's lines, marks the scope at the caret and goes when removed`() {
    val client = editorsClient()
    // HIGHLIGHT_SCOPE is a global setting. It is saved here and restored in finally so that later
    // tests see it unchanged.
    val scopeWas = CodeInsightSettings.getInstance().HIGHLIGHT_SCOPE
    try {
      val editor = client.openEditor("a.kt", "class A {\n    fun f() {\n        val x = 1\n    }\n}\n")
      // The guide of f's body: from "fun" (line 1) to its closing brace (line 3), at column 4.
      client.backend.markup.indentGuide("a.kt", 14, 47, 4)
      val guide = waitFor { guides(documentHighlighters(editor)).singleOrNull() }
      assertEquals(4, FrontendIndentGuideHighlighterModelHandler.getIndentLevel(guide))

      // Painted by parts: the start line, whose text stands at the guide's column, closes a first part;
      // the guide then runs from it down to the end line, over whitespace at its column.
      val parts = client.onEdt {
        buildList {
          (guide.customRenderer as FrontendIndentGuideRenderer).doPaintInTest(editor, guide) { _, start, end, _, _, _ ->
            add("${start.line}-${end.line}@${start.column}")
          }
        }
      }
      assertEquals(listOf("1-1@4", "1-3@4"), parts)

      CodeInsightSettings.getInstance().HIGHLIGHT_SCOPE = true
      client.onEdt { editor.caretModel.moveToOffset(30) }
      val scope = client.onEdt { editor.markupModel.allHighlighters.single { it.lineMarkerRenderer != null } }
      assertEquals("14..47", "${scope.startOffset}..${scope.endOffset}")

      client.backend.markup.remove("a.kt", 1)
      // takeIf turns false into null, so waitFor keeps polling until no guide is left.
      assertTrue(waitFor { guides(documentHighlighters(editor)).isEmpty().takeIf { it } })
    }
    finally {
      CodeInsightSettings.getInstance().HIGHLIGHT_SCOPE = scopeWas
      client.stop()
    }
  }
}
