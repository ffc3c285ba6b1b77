// Stand-in for the host platform's editor syntax highlighters: no lexing, one plain highlighter
// per file (colouring is not part of this headless stand-in); its tokens are runs of whitespace and
// of other characters of the editor's document.
package com.intellij.openapi.editor.highlighter

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.openapi.vfs.VirtualFile

open class EditorHighlighter(val file: VirtualFile?) {
  /** The document of the editor the highlighter is set to. */
  internal var document: Document? = null

  /** The token at the offset. */
  fun createIterator(startOffset: Int): HighlighterIterator {
    val text = document?.charsSequence ?: ""
    val space = startOffset < text.length && text[startOffset].isWhitespace()
    var start = startOffset
    while (start > 0 && text[start - 1].isWhitespace() == space) start--
    var end = startOffset
    while (end < text.length && text[end].isWhitespace() == space) end++
    return HighlighterIterator(if (space) TokenType.WHITE_SPACE else TEXT, start, end)
  }

  private companion object {
    val TEXT = IElementType("TEXT", Language.ANY)
  }
}

class HighlighterIterator(val tokenType: IElementType?, val start: Int, val end: Int)

abstract class EditorHighlighterFactory {
  abstract fun createEditorHighlighter(project: Project?, file: VirtualFile): EditorHighlighter

  companion object {
    private val instance = object : EditorHighlighterFactory() {
      override fun createEditorHighlighter(project: Project?, file: VirtualFile) = EditorHighlighter(file)
    }

    @JvmStatic
    fun getInstance(): EditorHighlighterFactory = instance
  }
}
