// Stand-in for the host platform's ids of its own actions.
package com.intellij.openapi.actionSystem

object IdeActions {
  const val ACTION_EDITOR_ESCAPE = "EditorEscape"
}
