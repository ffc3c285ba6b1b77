// Stand-in for the host platform's PSI elements: the program structure items of a project's files.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  Project getProject();

  Language getLanguage();

  PsiElement getParent();

  PsiFile getContainingFile();

  boolean isValid();

  String getText();

  default void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  default void acceptChildren(PsiElementVisitor visitor) {
  }

  /** The range of the element in its file; null for an element outside any text. */
  default TextRange getTextRange() {
    return null;
  }

  /**
   * This gives the start in the file, not relative to the parent as the platform does.
   */
  default int getStartOffsetInParent() {
    TextRange range = getTextRange();
    return range == null ? -1 : range.getStartOffset();
  }

  default int getTextOffset() {
    TextRange range = getTextRange();
    return range == null ? -1 : range.getStartOffset();
  }

  default int getTextLength() {
    String text = getText();
    return text == null ? 0 : text.length();
  }

  default char[] textToCharArray() {
    String text = getText();
    return text == null ? new char[0] : text.toCharArray();
  }

  default boolean textContains(char c) {
    String text = getText();
    return text != null && text.indexOf(c) >= 0;
  }

  /** The innermost element at the offset within this one; null where there is none. */
  default PsiElement findElementAt(int offset) {
    return null;
  }

  default ASTNode getNode() {
    return null;
  }

  /** The element's first child; null where the stand-in keeps no tree below it. */
  default PsiElement getFirstChild() {
    return null;
  }

  default PsiElement getNextSibling() {
    return null;
  }

  default boolean isWritable() {
    return false;
  }
}
