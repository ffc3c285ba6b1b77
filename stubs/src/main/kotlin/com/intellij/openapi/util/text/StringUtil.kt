// Stand-in for the host platform's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  /** The first characters of the text, ending in "..." when it was cut and asked to. */
  @JvmStatic
  fun first(text: String, maxLength: Int, appendEllipsis: Boolean): String =
    if (text.length <= maxLength) text else text.substring(0, maxLength) + if (appendEllipsis) "..." else ""

  /** Each word starting with a capital letter. */
  @JvmStatic
  fun toTitleCase(text: String): String = text.split(' ').joinToString(" ") { word -> word.replaceFirstChar { it.titlecase() } }
}
