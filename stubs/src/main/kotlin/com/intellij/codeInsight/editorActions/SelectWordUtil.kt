// Stand-in for the host platform's word selection: the word (characters that the condition takes)
// around an offset of an editor's text.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

object SelectWordUtil {
  @JvmField
  val JAVA_IDENTIFIER_PART_CONDITION: (Char) -> Boolean = Character::isJavaIdentifierPart

  /** The word that the offset touches; null when there is none. */
  @JvmStatic
  fun getWordOrLexemeSelectionRange(editor: Editor, offset: Int, isWordPartCondition: (Char) -> Boolean): TextRange? {
    val text = editor.document.charsSequence
    var start = offset.coerceIn(0, text.length)
    var end = start
    while (start > 0 && isWordPartCondition(text[start - 1])) start--
    while (end < text.length && isWordPartCondition(text[end])) end++
    return if (start < end) TextRange(start, end) else null
  }
}
