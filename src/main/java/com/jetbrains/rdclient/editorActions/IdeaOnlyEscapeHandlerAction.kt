/*
 * Wraps another Escape handler so that Escape first dismisses an open lookup popup. It reaches the
 * wrapped handler only when nothing was dismissed, or when the editor has no project.
 */
package com.jetbrains.rdclient.editorActions

import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class IdeaOnlyEscapeHandlerAction(private val baseHandler: EditorActionHandler) : EditorActionHandler() {
  companion object {
    private val logger = logger<IdeaOnlyEscapeHandlerAction>()
  }

  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    val project = editor.project
    var closedLookup = false
    // Hide an active lookup first; the escape is passed on only if no lookup was closed
    if (project != null) {
      logger.info("Escape pressed -> forcing lookup to hide if present")
      val lookupManager = LookupManagerImpl.getInstance(project)
      // The active lookup is read before it is hidden, because after the hide call it would read
      // as absent and Escape would always pass through.
      closedLookup = lookupManager.activeLookup != null
      lookupManager.hideActiveLookup()
    }
    if (!closedLookup) baseHandler.execute(editor, caret, dataContext)
  }

  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
    // Enablement is passed through unchanged, so the wrapper is enabled exactly where the wrapped
    // handler is.
    return baseHandler.isEnabled(editor, caret, dataContext)
  }
}
