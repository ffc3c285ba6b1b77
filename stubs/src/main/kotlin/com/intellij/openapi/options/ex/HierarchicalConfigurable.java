// Stand-in for the host platform's settings pages that name their parent in the settings tree and take pages under them.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableWithId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HierarchicalConfigurable extends ConfigurableWithId {
  @Nullable String getParentId();

  /** The page with the child under it (this page, or one that stands for it). */
  @NotNull HierarchicalConfigurable addChild(@Nullable Configurable configurable);
}
