// Stand-in for the host platform's typing: a typed character goes to the raw handler (which
// plugins may wrap); the default raw handler runs the typed handler in a command, and the default
// typed handler puts the character at each caret, in place of its selection.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor

fun interface TypedActionHandler {
  fun execute(editor: Editor, charTyped: Char, dataContext: DataContext)
}

interface TypedActionHandlerEx : TypedActionHandler {
  /** Told before [execute] what typing will do, so a handler may prepare for it. */
  fun beforeExecute(editor: Editor, c: Char, context: DataContext, plan: ActionPlan)
}

/** What typing a character is about to change: the text and the caret offset before it. */
class ActionPlan(val text: CharSequence, val caretOffset: Int)

abstract class TypedAction {
  abstract val rawHandler: TypedActionHandler
  abstract val handler: TypedActionHandler

  /** Puts the handler in place of the raw handler; answers the one it replaces (usually wrapped by the new one). */
  abstract fun setupRawHandler(handler: TypedActionHandler): TypedActionHandler

  /** Types the character into the editor, as a key press does. */
  fun actionPerformed(editor: Editor, charTyped: Char, dataContext: DataContext) {
    com.intellij.openapi.application.ApplicationManager.getApplication().messageBus.syncPublisher(com.intellij.openapi.actionSystem.ex.AnActionListener.TOPIC).beforeEditorTyping(charTyped, dataContext)
    val raw = rawHandler
    (raw as? TypedActionHandlerEx)?.beforeExecute(editor, charTyped, dataContext, ActionPlan(editor.document.immutableCharSequence, editor.caretModel.offset))
    raw.execute(editor, charTyped, dataContext)
  }

  companion object {
    private val instance: TypedAction = TypedActionImpl()

    @JvmStatic
    fun getInstance(): TypedAction = instance
  }
}

private class TypedActionImpl : TypedAction() {
  override val handler: TypedActionHandler = TypedActionHandler { editor, charTyped, _ ->
    if (!editor.document.isWritable || editor.isViewer) return@TypedActionHandler
    for (caret in editor.caretModel.allCarets.sortedByDescending { it.offset }) {
      val start = caret.selectionStart.takeIf { caret.hasSelection() } ?: caret.offset
      val end = caret.selectionEnd.takeIf { caret.hasSelection() } ?: caret.offset
      editor.document.replaceString(start, end, charTyped.toString())
      caret.moveToOffset(start + 1)
    }
  }

  override var rawHandler: TypedActionHandler = TypedActionHandler { editor, charTyped, dataContext ->
    CommandProcessor.getInstance().executeCommand(editor.project, { handler.execute(editor, charTyped, dataContext) }, "Typing", null)
  }

  override fun setupRawHandler(handler: TypedActionHandler): TypedActionHandler = rawHandler.also { rawHandler = handler }
}
