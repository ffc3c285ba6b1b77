// Stand-in for the host platform's ids of its own actions.
package com.intellij.openapi.actionSystem

object IdeActions {
  const val ACTION_EDITOR_ESCAPE = "EditorEscape"
  const val ACTION_COPY = "\$Copy"
  const val ACTION_CUT = "\$Cut"
  const val ACTION_PASTE = "\$Paste"
  const val ACTION_DELETE = "\$Delete"
  const val ACTION_SHOW_INTENTION_ACTIONS = "ShowIntentionActions"
}
