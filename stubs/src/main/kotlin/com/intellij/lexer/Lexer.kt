// Stand-in for the host platform's lexers: a lexer walks the tokens of a range of text.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

abstract class Lexer {
  abstract fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int)
  abstract fun getState(): Int
  abstract fun getTokenType(): IElementType?
  abstract fun getTokenStart(): Int
  abstract fun getTokenEnd(): Int
  abstract fun advance()
  abstract fun getBufferSequence(): CharSequence
  abstract fun getBufferEnd(): Int
}
