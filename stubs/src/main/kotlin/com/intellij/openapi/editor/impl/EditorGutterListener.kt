// Stand-in for the host platform's listener of the mouse over gutter icons.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.impl.event.EditorGutterHoverEvent

interface EditorGutterListener {
  fun hoverStarted(e: EditorGutterHoverEvent) {}
  fun hoverEnded(e: EditorGutterHoverEvent) {}
}
