package com.jetbrains.thinclient.psi

import com.intellij.lexer.Lexer
import com.intellij.psi.tree.IElementType

/**
 * The text of a thin client file is opaque: the lexer gives the whole range as one token of type
 * [ThinClientElementTypes.ELEMENT], or no token for an empty range.
 */
internal class ThinClientLexer : Lexer() {
  private var buffer: CharSequence = ""
  private var start = 0
  private var end = 0
  private var done = true

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    this.buffer = buffer
    start = startOffset
    end = endOffset
    // An empty or reversed range is done at once and gives no token.
    done = startOffset >= endOffset
  }

  /**
   * There is only ever one state, so lexing can restart anywhere.
   */
  override fun getState(): Int = 0

  override fun getTokenType(): IElementType? = if (done) null else ThinClientElementTypes.ELEMENT

  /**
   * Once done, start and end meet, so the token range is empty.
   */
  override fun getTokenStart(): Int = if (done) end else start

  override fun getTokenEnd(): Int = end

  /**
   * The single token covers the whole range, so one step ends lexing.
   */
  override fun advance() {
    done = true
  }

  override fun getBufferSequence(): CharSequence = buffer

  override fun getBufferEnd(): Int = end
}
