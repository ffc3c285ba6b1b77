// Stand-in for the host platform's range highlighter: a range of a document with a layer, text
// attributes (given or by key) and what it shows in the gutter, error stripe and between lines.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import java.awt.Color;

public interface RangeHighlighter extends RangeMarker {
  int getLayer();

  HighlighterTargetArea getTargetArea();

  /** The given attributes, else those of the key in the scheme (the global scheme for null). */
  TextAttributes getTextAttributes(EditorColorsScheme scheme);

  TextAttributesKey getTextAttributesKey();

  void setTextAttributesKey(TextAttributesKey key);

  /** What the error stripe mark of the highlighter tells: a highlight info, or any object. */
  Object getErrorStripeTooltip();

  void setErrorStripeTooltip(Object tooltip);

  GutterIconRenderer getGutterIconRenderer();

  void setGutterIconRenderer(GutterIconRenderer renderer);

  LineMarkerRenderer getLineMarkerRenderer();

  void setLineMarkerRenderer(LineMarkerRenderer renderer);

  Color getLineSeparatorColor();

  void setLineSeparatorColor(Color color);

  SeparatorPlacement getLineSeparatorPlacement();

  void setLineSeparatorPlacement(SeparatorPlacement placement);

  /** Paints the highlighter in the text area; null for none. */
  CustomHighlighterRenderer getCustomRenderer();

  void setCustomRenderer(CustomHighlighterRenderer renderer);

  MarkupEditorFilter getEditorFilter();

  void setEditorFilter(MarkupEditorFilter filter);
}
