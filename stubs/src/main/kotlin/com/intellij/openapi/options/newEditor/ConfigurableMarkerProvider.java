// Stand-in for the host platform's settings pages that show a marker beside their name in the settings tree.
package com.intellij.openapi.options.newEditor;

import org.jetbrains.annotations.Nullable;

public interface ConfigurableMarkerProvider {
  @Nullable String getMarkerText();

  void setMarkerText(@Nullable String text);
}
