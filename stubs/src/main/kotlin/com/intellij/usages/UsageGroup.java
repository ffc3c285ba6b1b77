// Stand-in for the host platform's groups of usages: a node of the usage view's tree.
package com.intellij.usages;

import com.intellij.pom.Navigatable;
import javax.swing.Icon;

public interface UsageGroup extends Comparable<UsageGroup>, Navigatable {
  String getPresentableGroupText();

  default Icon getIcon() {
    return null;
  }

  default boolean isValid() {
    return true;
  }

  @Override
  default void navigate(boolean requestFocus) {
  }

  @Override
  default boolean canNavigate() {
    return false;
  }
}
