// Stand-in for the host platform's groups of settings pages (a node of the settings tree).
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConfigurableGroup extends Configurable.Composite {
  @NotNull String getDisplayName();

  default @Nullable String getDescription() {
    return null;
  }
}
