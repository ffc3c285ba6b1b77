// Stand-in for the host platform's line marker filled with the colour of a key, with an optional icon.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import java.awt.Graphics;
import java.awt.Rectangle;
import javax.swing.Icon;

public interface FillingLineMarkerRenderer extends LineMarkerRendererEx {
  TextAttributesKey getTextAttributesKey();

  default Icon getIcon() {
    return null;
  }

  default Integer getMaxWidth() {
    return null;
  }

  /** Headless: nothing is painted. */
  @Override
  default void paint(Editor editor, Graphics g, Rectangle r) {
  }
}
