// Stand-in for the host platform's syntax tree nodes: a node has a type, its text and its children.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import java.util.List;

public interface ASTNode {
  IElementType getElementType();

  CharSequence getChars();

  default String getText() {
    return getChars().toString();
  }

  default List<ASTNode> getChildren() {
    return List.of();
  }
}
