// Stand-in for the host platform's PSI elements that stand for something outside any file.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public abstract class FakePsiElement implements PsiElement {
  @Override
  public Language getLanguage() {
    return null;
  }

  @Override
  public PsiFile getContainingFile() {
    PsiElement parent = getParent();
    return parent == null ? null : parent.getContainingFile();
  }

  @Override
  public boolean isValid() {
    PsiElement parent = getParent();
    return parent != null && parent.isValid();
  }

  @Override
  public String getText() {
    return null;
  }

  public String getName() {
    return null;
  }
}
