// Stand-in for the host platform's colour settings page (extension point
// "com.intellij.colorSettingsPage"): the keys it lets the user colour and its demo text.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import java.util.Map;
import javax.swing.Icon;

public interface ColorSettingsPage {
  ExtensionPointName<ColorSettingsPage> EP_NAME = new ExtensionPointName<>("com.intellij.colorSettingsPage");

  String getDisplayName();

  Icon getIcon();

  SyntaxHighlighter getHighlighter();

  String getDemoText();

  AttributesDescriptor[] getAttributeDescriptors();

  ColorDescriptor[] getColorDescriptors();

  /** The tags of the demo text and the keys they show. */
  Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap();

  default Map<String, TextAttributesKey> getAdditionalInlineElementToDescriptorMap() {
    return null;
  }
}
