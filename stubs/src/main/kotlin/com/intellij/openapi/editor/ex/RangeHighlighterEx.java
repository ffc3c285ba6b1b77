// Stand-in for the host platform's extended range highlighter: its own text attributes, how it
// grows at its ends and whether it shows over folded text.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

public interface RangeHighlighterEx extends RangeHighlighter, RangeMarkerEx {
  /** The attributes given to the highlighter itself, not by key. */
  TextAttributes getForcedTextAttributes();

  default TextAttributes getTextAttributes() {
    return getTextAttributes(null);
  }

  void setTextAttributes(TextAttributes attributes);

  boolean isThinErrorStripeMark();

  void setThinErrorStripeMark(boolean thin);

  boolean isVisibleIfFolded();

  void setVisibleIfFolded(boolean visible);
}
