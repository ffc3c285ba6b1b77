// Stand-in for the host platform's highlighting of a search pattern's matches in a coloured text.
package com.intellij.ide.ui.search

import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import java.awt.Color

object SearchUtil {
  /** Appends the text to the component, the pattern's occurrences (ignoring case) in bold on the selection colour. */
  @JvmStatic
  fun appendFragments(pattern: String?, text: String, style: Int, foreground: Color?, background: Color?, component: SimpleColoredComponent) {
    val plain = SimpleTextAttributes(style, foreground, background)
    if (pattern.isNullOrEmpty()) return component.append(text, plain)
    val match = SimpleTextAttributes(style or SimpleTextAttributes.STYLE_BOLD, foreground, background)
    var start = 0
    while (true) {
      val found = text.indexOf(pattern, start, ignoreCase = true)
      if (found < 0) break
      if (found > start) component.append(text.substring(start, found), plain)
      component.append(text.substring(found, found + pattern.length), match)
      start = found + pattern.length
    }
    if (start < text.length) component.append(text.substring(start), plain)
  }
}
