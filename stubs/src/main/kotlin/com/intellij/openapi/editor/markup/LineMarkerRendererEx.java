// Stand-in for the host platform's line marker that says on which side of the gutter it shows.
package com.intellij.openapi.editor.markup;

public interface LineMarkerRendererEx extends LineMarkerRenderer {
  enum Position { LEFT, RIGHT, CUSTOM }

  Position getPosition();
}
