// Stand-in for the host platform's settings page that says where it goes among the others.
package com.intellij.psi.codeStyle;

public interface DisplayPrioritySortable {
  DisplayPriority getPriority();
}
