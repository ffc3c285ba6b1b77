/*
 * Fake PSI element for parameter info, anchored at a range in an editor and parented by the given
 * element. Its text is read live from the editor's document.
 */
package com.jetbrains.rdclient.parameterInfo

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.FakePsiElement

class FrontendFakeParameterOwner(
  private val file: PsiElement,
  private val editor: Editor,
  private val range: TextRange
) : FakePsiElement() {
  override fun getParent(): PsiElement {
    return file
  }

  override fun getTextRange(): TextRange {
    return range
  }

  override fun getText(): String {
    // Returns empty text when the range no longer fits the document, e.g. range 10..20 after the
    // document shrank to 15 characters.
    val docLen = TextRange(0, editor.document.charsSequence.length)
    return if (docLen.contains(range)) {
      editor.document.getText(range)
    }
    else {
      ""
    }
  }

  /**
   * Only the range start takes part in equality, so two owners at the same start with different
   * ends are equal; hashCode uses the same fields to stay consistent.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as FrontendFakeParameterOwner

    if (file != other.file) return false
    if (editor != other.editor) return false
    if (range.startOffset != other.range.startOffset) return false

    return true
  }

  override fun hashCode(): Int {
    var result = file.hashCode()
    result = 31 * result + editor.hashCode()
    result = 31 * result + range.startOffset.hashCode()
    return result
  }
}
