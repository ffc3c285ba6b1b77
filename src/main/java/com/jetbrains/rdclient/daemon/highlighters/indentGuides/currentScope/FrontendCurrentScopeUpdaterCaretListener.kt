/*
 * Recomputes current scope highlighting through the application service on every caret move in the
 * editor it is attached to.
 */
package com.jetbrains.rdclient.daemon.highlighters.indentGuides.currentScope

import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener

class FrontendCurrentScopeUpdaterCaretListener : CaretListener {

  override fun caretPositionChanged(event: CaretEvent) {
    FrontendCurrentScopeHighlightingManager.getInstance().updateCurrentScopeHighlighting(event.editor)
  }

}
