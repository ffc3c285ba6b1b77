/*
 * Attaches a scope-updating caret listener to each newly created editor that is an EditorImpl, so
 * caret moves refresh current scope highlighting; other editor types get no listener.
 */
package com.jetbrains.rdclient.daemon.highlighters.indentGuides.currentScope

import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl

/**
 * Listener which adds [FrontendCurrentScopeUpdaterCaretListener] to the newly created editors.
 */
class FrontendCurrentScopeHighlightingEditorFactoryListener : EditorFactoryListener {

  override fun editorCreated(event: EditorFactoryEvent) {
    val editor = event.editor
    if (editor !is EditorImpl) return

    editor.caretModel.addCaretListener(FrontendCurrentScopeUpdaterCaretListener())
  }

}
