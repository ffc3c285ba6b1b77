/*
 * Supplies a line indent provider that declines to compute indents for the one language it was
 * built with.
 */
package com.jetbrains.rdclient.editorActions

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider

open class FrontendDummyLineIndentProvider(private val language: Language) : LineIndentProvider {
  override fun getLineIndent(project: Project, editor: Editor, language: Language?, offset: Int): String? {
    return LineIndentProvider.DO_NOT_ADJUST // calculation is on the backend side
  }

  override fun isSuitableFor(l: Language?): Boolean {
    // Plain equality, so a null language never matches, because the constructor takes a non-null
    // one.
    return this.language == l
  }
}
