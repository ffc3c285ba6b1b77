// Stand-in for the host platform's intention action that chooses how the menu shows it.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import java.util.List;

public interface CustomizableIntentionAction extends IntentionAction {
  /** A range of the editor to highlight while the action is selected in the menu. */
  final class RangeToHighlight {}

  default boolean isShowSubmenu() { return true; }

  default boolean isSelectable() { return true; }

  default boolean isShowIcon() { return true; }

  default String getTooltipText() { return getText(); }

  default List<RangeToHighlight> getRangesToHighlight(Editor editor, PsiFile file) { return List.of(); }
}
