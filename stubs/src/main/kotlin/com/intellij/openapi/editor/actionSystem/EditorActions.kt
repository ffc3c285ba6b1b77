// Stand-in for the host platform's editor actions: an action whose work is done by a handler that
// can be replaced, run on the editor of the data context.
package com.intellij.openapi.editor.actionSystem

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

abstract class EditorActionHandler {
  /** Whether the handler works at the caret (the primary one when none is given). */
  fun isEnabled(editor: Editor, caret: Caret?, dataContext: DataContext?): Boolean =
    isEnabledForCaret(editor, caret ?: editor.caretModel.primaryCaret, dataContext ?: DataManager.getInstance().getDataContext(editor.contentComponent))

  protected open fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean = true

  fun execute(editor: Editor, caret: Caret?, dataContext: DataContext?) =
    doExecute(editor, caret, dataContext ?: DataManager.getInstance().getDataContext(editor.contentComponent))

  protected open fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {}
}

/**
 * The handlers that the descriptor declares for editor actions (extension "editorActionHandler", by
 * action id and class): each is made with the handler the action had, which it usually wraps.
 */
object EditorActionHandlerBeans {
  val declared: MutableList<Pair<String, String>> = mutableListOf()

  fun install(actionId: String, action: EditorAction) {
    for ((id, className) in declared) {
      if (id != actionId) continue
      val constructor = Class.forName(className).getDeclaredConstructor(EditorActionHandler::class.java).apply { isAccessible = true }
      action.setupHandler(constructor.newInstance(action.handler) as EditorActionHandler)
    }
  }
}

abstract class EditorAction(defaultHandler: EditorActionHandler) : AnAction() {
  var handler: EditorActionHandler = defaultHandler
    private set

  /** Puts another handler in place of the one the action has; it usually wraps the old one. */
  fun setupHandler(newHandler: EditorActionHandler) {
    handler = newHandler
  }

  override fun update(e: AnActionEvent) {
    val editor = CommonDataKeys.EDITOR.getData(e.dataContext)
    e.presentation.isEnabled = editor != null && handler.isEnabled(editor, CommonDataKeys.CARET.getData(e.dataContext), e.dataContext)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = CommonDataKeys.EDITOR.getData(e.dataContext) ?: return
    handler.execute(editor, CommonDataKeys.CARET.getData(e.dataContext), e.dataContext)
  }
}
