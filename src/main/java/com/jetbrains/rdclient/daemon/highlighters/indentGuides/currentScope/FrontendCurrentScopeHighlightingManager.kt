package com.jetbrains.rdclient.daemon.highlighters.indentGuides.currentScope

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor

/**
 * Highlights the current scope in an editor, which include the caret position.
 * The current scope is approximated by analyzing indent guide highlighters and selecting the block currently including
 * caret position.
 */
interface FrontendCurrentScopeHighlightingManager {

  companion object {
    /**
     * The manager is an application-level service, so one instance serves every editor.
     */
    fun getInstance(): FrontendCurrentScopeHighlightingManager {
      return ApplicationManager.getApplication().getService(FrontendCurrentScopeHighlightingManager::class.java)!!
    }
  }

  /**
   * Replaces or removes the editor's scope marker to match the caret's current scope.
   */
  fun updateCurrentScopeHighlighting(editor: Editor)
}
