// Stand-in for the host platform's settings pages without a name: a page creates its component, resets it from the stored settings, tells whether the user changed it and applies the changes.
package com.intellij.openapi.options;

import javax.swing.JComponent;
import org.jetbrains.annotations.Nullable;

public interface UnnamedConfigurable {
  @Nullable JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  default void reset() {}

  /** The page's component is no longer shown; what it holds may go. */
  default void disposeUIResources() {}
}
