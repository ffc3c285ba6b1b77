// Stand-in for the host platform's own editor actions: Enter puts a line break at each caret (in place
// of its selection), Escape drops the selections and the extra carets, Copy puts the selection (else
// the caret's line) into the IDE's clipboard, Paste puts the clipboard's text at the caret.
package com.intellij.openapi.editor.actions

import com.intellij.ide.ClientCopyPasteManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

class EnterAction : EditorAction(Handler()) {
  private class Handler : EditorActionHandler() {
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext) = editor.document.isWritable && !editor.isViewer

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      CommandProcessor.getInstance().executeCommand(editor.project, {
        for (each in caret?.let(::listOf) ?: editor.caretModel.allCarets.sortedByDescending { it.offset }) {
          val start = if (each.hasSelection()) each.selectionStart else each.offset
          val end = if (each.hasSelection()) each.selectionEnd else each.offset
          // A bare line break, so the new line gets no indent, unlike the platform's Enter, which
          // indents it.
          editor.document.replaceString(start, end, "\n")
          each.moveToOffset(start + 1)
        }
      }, "Enter", null)
    }
  }
}

class EscapeAction : EditorAction(Handler()) {
  private class Handler : EditorActionHandler() {
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext) =
      editor.caretModel.caretCount > 1 || editor.caretModel.allCarets.any { it.hasSelection() }

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      editor.caretModel.removeSecondaryCarets()
      editor.caretModel.primaryCaret.removeSelection()
    }
  }
}

class CopyAction : EditorAction(Handler()) {
  private class Handler : EditorActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      val each = caret ?: editor.caretModel.primaryCaret
      val document = editor.document
      // Only one caret is copied, and an unselected line without its break; the platform's Copy
      // takes every caret and the whole line with its break.
      val text = if (each.hasSelection()) document.text.substring(each.selectionStart, each.selectionEnd)
      else document.getLineNumber(each.offset).let { document.text.substring(document.getLineStartOffset(it), document.getLineEndOffset(it)) }
      ClientCopyPasteManager.getCurrentInstance().setContents(java.awt.datatransfer.StringSelection(text))
    }
  }
}

class PasteAction : EditorAction(Handler()) {
  private class Handler : EditorActionHandler() {
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext) =
      editor.document.isWritable && !editor.isViewer && text() != null

    private fun text(): String? = ClientCopyPasteManager.getCurrentInstance().getContents()
      ?.takeIf { it.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor) }
      ?.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor) as String?

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
      val text = text() ?: return
      CommandProcessor.getInstance().executeCommand(editor.project, {
        for (each in caret?.let(::listOf) ?: editor.caretModel.allCarets.sortedByDescending { it.offset }) {
          val start = if (each.hasSelection()) each.selectionStart else each.offset
          val end = if (each.hasSelection()) each.selectionEnd else each.offset
          // Each caret gets the whole text, unlike the platform's Paste, which can give one line
          // to each caret.
          editor.document.replaceString(start, end, text)
          each.moveToOffset(start + text.length)
        }
      }, "Paste", null)
    }
  }
}
