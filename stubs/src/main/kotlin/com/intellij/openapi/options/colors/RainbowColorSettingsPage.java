// Stand-in for the host platform's colour settings page of a language with rainbow colours.
package com.intellij.openapi.options.colors;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import java.util.Map;

public interface RainbowColorSettingsPage extends ColorSettingsPage {
  Language getLanguage();

  Map<String, TextAttributesKey> getRainbowDescriptors();
}
