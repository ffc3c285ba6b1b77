// Stand-in for the host platform's live templates: the template being filled in an editor, kept as
// the editor's user data.
package com.intellij.codeInsight.template.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** A template being filled in an editor; finished once its last field is left. */
class TemplateState {
  var isFinished: Boolean = false
    private set

  companion object {
    /** Marks a highlighter of a template's range. */
    @JvmField
    val TEMPLATE_RANGE_HIGHLIGHTER_KEY = Key<Boolean>("TemplateState.templateRangeHighlighter")
  }
}

object TemplateManagerImpl {
  private val templateStateKey = Key<TemplateState>("template.state")

  /**
   * Always null here; the platform returns the editor's running template.
   */
  @JvmStatic
  fun getTemplateState(editor: Editor): TemplateState? = editor.getUserData(templateStateKey)
}
