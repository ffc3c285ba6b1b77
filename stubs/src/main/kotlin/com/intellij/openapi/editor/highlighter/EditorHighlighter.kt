// Stand-in for the host platform's editor syntax highlighters: no lexing, one plain highlighter
// per file (colouring is not part of this headless stand-in).
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class EditorHighlighter(val file: VirtualFile?)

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
