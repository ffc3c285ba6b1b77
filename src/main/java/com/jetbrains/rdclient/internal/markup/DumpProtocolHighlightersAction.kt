/*
 * Limits the inherited highlighter dump to highlighters for which isBackendHighlighter is true.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rdclient.daemon.util.isBackendHighlighter

class DumpProtocolHighlightersAction : DumpHighlighterTreeActionBase() {
  override val highlighterFilter: RangeHighlighter.() -> Boolean = { isBackendHighlighter }
}
