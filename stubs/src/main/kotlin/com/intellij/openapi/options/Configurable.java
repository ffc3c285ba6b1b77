// Stand-in for the host platform's settings pages, with the traits a page may have.
package com.intellij.openapi.options;

import java.awt.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Configurable extends UnnamedConfigurable {
  @NotNull String getDisplayName();

  /** A page with pages under it. */
  interface Composite {
    Configurable @NotNull [] getConfigurables();
  }

  /** What a page with a top component may do in the settings editor's header. */
  interface TopComponentController {
    void setLeftComponent(@Nullable Component component);

    void showProgress(boolean start);

    void showProject(boolean hasProject);
  }

  /** A page that puts a component at the top of the settings editor. */
  interface TopComponentProvider {
    default boolean isAvailable() {
      return true;
    }

    @NotNull Component getCenterComponent(@NotNull TopComponentController controller);
  }

  /** A page that is of the project or of the application, as it decides. */
  interface VariableProjectAppLevel {
    boolean isProjectLevel();
  }

  /** The settings editor does not scroll the page's component. */
  interface NoScroll {}

  /** The settings editor puts no margin around the page's component. */
  interface NoMargin {}

  /** A page that stands for a page of another class: it tells whether it may be taken as that class. */
  interface ClassCastChecker {
    <T> boolean tryToCast(@NotNull Class<T> type);
  }
}
