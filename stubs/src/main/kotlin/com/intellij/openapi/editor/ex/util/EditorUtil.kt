// Stand-in for the host platform's editor helpers: headless, every character is one column wide.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

object EditorUtil {
  /** The width of a space in the font style, in pixels. */
  @JvmStatic
  fun getSpaceWidth(fontType: Int, editor: Editor): Int = EditorImpl.COLUMN_WIDTH
}
