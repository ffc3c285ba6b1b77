// Stand-in for the host platform's presentation of a usage: its text in chunks, plain text, tooltip and icon.
package com.intellij.usages;

import javax.swing.Icon;

public interface UsagePresentation {
  TextChunk[] getText();

  String getPlainText();

  default String getTooltipText() {
    return null;
  }

  Icon getIcon();
}
