// Stand-in for the host platform's switch of an editor's mouse-hover popups: off while anyone has them off.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

object EditorMouseHoverPopupControl {
  private val disabled = ConcurrentHashMap<Editor, Int>()

  @JvmStatic
  fun disablePopups(editor: Editor) {
    disabled.merge(editor, 1, Int::plus)
  }

  @JvmStatic
  fun enablePopups(editor: Editor) {
    disabled.computeIfPresent(editor) { _, count -> (count - 1).takeIf { it > 0 } }
  }
}
