// Stand-in for the host platform's undo switches: a document whose undo is disabled keeps a flag.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key

object UndoUtil {
  private val undoDisabledKey = Key<Boolean>("UndoUtil.undoDisabled")

  @JvmStatic
  fun disableUndoFor(document: Document) = document.putUserData(undoDisabledKey, true)

  @JvmStatic
  fun isUndoDisabledFor(document: Document): Boolean = document.getUserData(undoDisabledKey) == true
}
