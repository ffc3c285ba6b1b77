// Stand-in for the host platform's gutter icon of a highlighter: its icon and tooltip, the actions
// of its clicks and popup menu, where it goes in the gutter and what it drags.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.Icon;

public abstract class GutterIconRenderer {
  public enum Alignment { LEFT, RIGHT, CENTER, LINE_NUMBERS }

  public abstract Icon getIcon();

  public String getTooltipText() {
    return null;
  }

  public String getAccessibleName() {
    return getTooltipText();
  }

  public AnAction getClickAction() {
    return null;
  }

  public AnAction getMiddleButtonClickAction() {
    return null;
  }

  public AnAction getRightButtonClickAction() {
    return null;
  }

  public ActionGroup getPopupMenuActions() {
    return null;
  }

  public boolean isNavigateAction() {
    return false;
  }

  public Alignment getAlignment() {
    return Alignment.CENTER;
  }

  public GutterDraggableObject getDraggableObject() {
    return null;
  }

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();
}
