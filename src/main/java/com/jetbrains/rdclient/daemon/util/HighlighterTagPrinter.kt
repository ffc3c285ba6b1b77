/*
 * Gives a highlighter's backendDemoTextTag as its dump tag name, null when it has none.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.markup.RangeHighlighter

object HighlighterTagPrinter {

  fun getTagName(rangeHighlighter: RangeHighlighter): String? {
    val demoTextTag = rangeHighlighter.backendDemoTextTag ?: return null
    return demoTextTag
  }
}
