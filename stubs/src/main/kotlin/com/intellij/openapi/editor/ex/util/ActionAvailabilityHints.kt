// Stand-in for the host platform's action-availability hints: ranges of an editor where an action is
// said to be available or not (for one kind of backend, or any), kept as the editor's user data.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange

class ActionAvailabilityHint(val range: TextRange, val actionId: String, val isAvailable: Boolean, val backendKind: String?)

val ACTION_AVAILABILITY_HINTS: Key<List<ActionAvailabilityHint>> = Key("editor.action.availability.hints")

/** What the last hint at the offset says of the action; null when no hint covers it. */
fun EditorEx.isActionAvailableByHint(offset: Int, actionId: String, backendKind: String): Boolean? =
  getUserData(ACTION_AVAILABILITY_HINTS).orEmpty()
    .lastOrNull { it.actionId == actionId && (it.backendKind == null || it.backendKind == backendKind) && offset in it.range.startOffset..it.range.endOffset }
    ?.isAvailable

/** The same for any kind of backend. */
fun isActionAvailableByHint(editor: Editor, offset: Int, actionId: String): Boolean? =
  editor.getUserData(ACTION_AVAILABILITY_HINTS).orEmpty()
    .lastOrNull { it.actionId == actionId && offset in it.range.startOffset..it.range.endOffset }
    ?.isAvailable
