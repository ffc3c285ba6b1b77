// Stand-in for the host platform's common token types: whitespace.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

object TokenType {
  @JvmField val WHITE_SPACE = IElementType("WHITE_SPACE", Language.ANY)
}
