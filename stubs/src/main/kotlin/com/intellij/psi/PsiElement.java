// Stand-in for the host platform's PSI elements: the program structure items of a project's files.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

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
}
