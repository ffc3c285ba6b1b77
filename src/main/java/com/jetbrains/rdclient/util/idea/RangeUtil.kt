package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.RdTextRange

/** NB: `endOffset` is exclusive in all range-related classes */
operator fun TextRange.component1(): Int = startOffset

/** NB: `endOffset` is exclusive in all range-related classes */
operator fun TextRange.component2(): Int = endOffset

/**
 * Offsets are copied unchanged; both sides treat endOffset as exclusive.
 */
fun RdTextRange.toIdeaRange() = TextRange(startOffset, endOffset)
/**
 * Builds an empty range at the offset; start equals the exclusive end, so it covers no characters.
 */
fun RdTextRange.Companion.fromOffset(offset: Int) = RdTextRange(offset, offset)

fun TextRange.toRdTextRange() = RdTextRange(startOffset, endOffset)
