/*
 * Limits the inherited highlighter dump to highlighters for which isBackendGutterMark is true.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rdclient.daemon.util.isBackendGutterMark

class DumpProtocolGutterMarksAction : DumpHighlighterTreeActionBase() {
  override val highlighterFilter: RangeHighlighter.() -> Boolean = { isBackendGutterMark }
}
