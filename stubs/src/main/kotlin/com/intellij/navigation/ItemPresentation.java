// Stand-in for the host platform's presentation of an item in lists and trees: its text, location and icon.
package com.intellij.navigation;

import javax.swing.Icon;

public interface ItemPresentation {
  String getPresentableText();

  default String getLocationString() {
    return null;
  }

  Icon getIcon(boolean unused);
}
