// Stand-in for the host platform's extended editor interface.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface EditorEx : Editor {
  override var isViewer: Boolean
  var file: VirtualFile?
  var highlighter: EditorHighlighter
  var headerComponent: JComponent?
  /** A header that stays when the header is replaced by another and back. */
  var permanentHeaderComponent: JComponent?
}
