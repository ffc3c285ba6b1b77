// Stand-in for the host platform's code insight settings: whether the braces and the scope at the
// caret are highlighted.
package com.intellij.codeInsight

class CodeInsightSettings {
  @JvmField var HIGHLIGHT_BRACES = true
  @JvmField var HIGHLIGHT_SCOPE = false

  companion object {
    private val instance = CodeInsightSettings()

    @JvmStatic
    fun getInstance(): CodeInsightSettings = instance
  }
}
