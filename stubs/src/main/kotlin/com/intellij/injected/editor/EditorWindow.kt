// Stand-in for the host platform's injected editors: an editor over a fragment of another editor's
// document (a language injected in a string...), which it delegates to.
package com.intellij.injected.editor

import com.intellij.openapi.editor.Editor

interface EditorWindow : Editor {
  val delegate: Editor
}
