// Stand-in for the host platform's line indent providers: the indent of a new line at an offset.
package com.intellij.psi.codeStyle.lineIndent

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

interface LineIndentProvider {
  /** The indent, [DO_NOT_ADJUST] to leave the line as it is, or null when this provider does not know. */
  fun getLineIndent(project: Project, editor: Editor, language: Language?, offset: Int): String?

  fun isSuitableFor(language: Language?): Boolean

  companion object {
    const val DO_NOT_ADJUST: String = "<do not adjust>"
  }
}
