// Stand-in for the host platform's highlighting of usages in an editor: a handler picks its targets,
// computes their read and write usages and highlights them in the editor (gone on Escape); without a
// handler, the selected text's occurrences in the file are highlighted.
package com.intellij.codeInsight.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Consumer

abstract class HighlightUsagesHandlerBase<T : PsiElement>(protected val myEditor: Editor, protected val myFile: PsiFile) {
  protected val myReadUsages: MutableList<TextRange> = ArrayList()
  protected val myWriteUsages: MutableList<TextRange> = ArrayList()

  abstract fun getTargets(): MutableList<T>

  protected abstract fun selectTargets(targets: MutableList<out T>, selectionConsumer: Consumer<in MutableList<out T>>)

  abstract fun computeUsages(targets: MutableList<out T>)

  fun highlightUsages() {
    selectTargets(getTargets()) { targets ->
      computeUsages(targets)
      HighlightUsagesHandler.highlightRanges(myEditor, myReadUsages, myWriteUsages)
    }
  }
}

object HighlightUsagesHandler {
  private const val LAYER = 5999

  /** Highlights the occurrences of the editor's selected text in it. */
  @JvmStatic
  fun invoke(project: Project, editor: Editor, file: PsiFile) {
    // With no selection this stub highlights nothing, unlike the platform, which highlights usages
    // of the element at the caret.
    val selected = editor.selectionModel.selectedText?.takeIf { it.isNotEmpty() } ?: return
    val text = editor.document.text
    val ranges = generateSequence(text.indexOf(selected)) { text.indexOf(selected, it + selected.length).takeIf { next -> next >= 0 } }
      .takeWhile { it >= 0 }.map { TextRange(it, it + selected.length) }.toList()
    highlightRanges(editor, ranges, emptyList())
  }

  internal fun highlightRanges(editor: Editor, readUsages: List<TextRange>, writeUsages: List<TextRange>) {
    val markup = editor.markupModel as MarkupModelEx
    fun add(range: TextRange, key: TextAttributesKey) {
      val highlighter = markup.addRangeHighlighterAndChangeAttributes(key, range.startOffset, range.endOffset, LAYER, HighlighterTargetArea.EXACT_RANGE, false) {}
      HighlightManagerImpl.addEditorHighlighterWithHideFlags(editor, highlighter, HIDE_BY_ESCAPE)
    }
    readUsages.forEach { add(it, EditorColors.SEARCH_RESULT_ATTRIBUTES) }
    writeUsages.forEach { add(it, EditorColors.WRITE_SEARCH_RESULT_ATTRIBUTES) }
  }

  private const val HIDE_BY_ESCAPE = 1
}
