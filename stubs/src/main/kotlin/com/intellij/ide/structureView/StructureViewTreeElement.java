// Stand-in for the host platform's elements of a structure view: a tree element the user can go to,
// standing for a value (a PSI element).
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.pom.Navigatable;

public interface StructureViewTreeElement extends TreeElement, Navigatable {
  Object getValue();

  /**
   * Does nothing here; the platform gives navigate no default, so each element implements it.
   */
  @Override
  default void navigate(boolean requestFocus) {
  }
}
