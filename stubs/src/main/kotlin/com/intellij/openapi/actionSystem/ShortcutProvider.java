// Stand-in for the host platform's things that have a shortcut of their own (an intention, a menu entry).
package com.intellij.openapi.actionSystem;

public interface ShortcutProvider {
  ShortcutSet getShortcut();
}
