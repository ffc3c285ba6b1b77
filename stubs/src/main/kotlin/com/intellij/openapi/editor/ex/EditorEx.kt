// Stand-in for the host platform's extended editor interface.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface EditorEx : Editor {
  override val markupModel: MarkupModelEx
  override val foldingModel: FoldingModelEx
  override var isViewer: Boolean
  var file: VirtualFile?
  override var highlighter: EditorHighlighter
  var headerComponent: JComponent?
  /** A header that stays when the header is replaced by another and back. */
  var permanentHeaderComponent: JComponent?
  var backgroundColor: java.awt.Color?

  /** The scroll pane around the content component. */
  val scrollPane: javax.swing.JScrollPane
  val gutterComponentEx: EditorGutterComponentEx

  /** The group of the editor's context menu. */
  var contextMenuGroupId: String?

  /** The data context of the editor's content component. */
  val dataContext: com.intellij.openapi.actionSystem.DataContext

  /** A one-line editor: a line break is not typed into it. */
  fun setOneLineMode(isOneLineMode: Boolean)
  fun setHorizontalScrollbarVisible(visible: Boolean)
  fun setVerticalScrollbarVisible(visible: Boolean)
}

/** Hears an editor gain and lose the keyboard focus. */
interface FocusChangeListener {
  fun focusGained(editor: Editor)
  fun focusLost(editor: Editor)
}
