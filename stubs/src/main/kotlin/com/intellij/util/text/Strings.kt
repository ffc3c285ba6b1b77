// Stand-in for the host platform's string helpers.
package com.intellij.util.text

/** Null for an empty string, and for a blank one when spaces count as nothing. */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this

object CharArrayUtil {
  /** The first offset from the one given whose character is not one of the characters. */
  @JvmStatic
  fun shiftForward(buffer: CharSequence, offset: Int, chars: String): Int {
    var i = offset
    while (i < buffer.length && buffer[i] in chars) i++
    return i
  }
}
