// Stand-in for the host platform's text range: a start and an end offset into a text.
package com.intellij.openapi.util

/**
 * The range is not checked here; the platform's constructor asserts that 0 <= start <= end.
 */
open class TextRange(override val startOffset: Int, override val endOffset: Int) : Segment {
  val length: Int get() = endOffset - startOffset
  val isEmpty: Boolean get() = startOffset >= endOffset

  fun contains(offset: Int): Boolean = offset in startOffset until endOffset

  fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset
  /** Whether the offset lies in the range or at its end. */
  fun containsOffset(offset: Int): Boolean = offset in startOffset..endOffset

  fun substring(text: String): String = text.substring(startOffset, endOffset)

  override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
  override fun hashCode() = startOffset * 31 + endOffset
  override fun toString() = "($startOffset,$endOffset)"

  companion object {
    @JvmField
    val EMPTY_RANGE = TextRange(0, 0)

    @JvmStatic
    fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)

    @JvmStatic
    fun create(segment: Segment) = TextRange(segment.startOffset, segment.endOffset)

    /** Whether the offsets make a range: 0 <= start <= end. */
    @JvmStatic
    fun isProperRange(startOffset: Int, endOffset: Int) = startOffset in 0..endOffset
  }
}
