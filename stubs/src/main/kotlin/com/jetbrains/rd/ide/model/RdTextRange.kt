// Stand-in for the protocol model's text range: a start and an exclusive end offset.
package com.jetbrains.rd.ide.model

data class RdTextRange(val startOffset: Int, val endOffset: Int) {
  fun contains(offset: Int): Boolean = offset >= startOffset && offset < endOffset

  companion object
}
