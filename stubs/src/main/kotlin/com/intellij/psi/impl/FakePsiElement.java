// Stand-in for the host platform's PSI elements that stand for something outside any file: items the
// user can go to, holding user data.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.navigation.ItemPresentation;
import javax.swing.Icon;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public abstract class FakePsiElement extends UserDataHolderBase implements PsiElement, NavigationItem, ItemPresentation {
  @Override
  public Language getLanguage() {
    // The language is null in this stub, while the platform's PsiElement declares getLanguage as
    // never null, so callers there need no null check.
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

  @Override
  public String getName() {
    return null;
  }

  @Override
  public ItemPresentation getPresentation() {
    return this;
  }

  @Override
  public String getPresentableText() {
    return getName();
  }

  @Override
  public Icon getIcon(boolean unused) {
    return null;
  }

  @Override
  public void navigate(boolean requestFocus) {
  }

  @Override
  public boolean canNavigate() {
    return false;
  }

  @Override
  public com.intellij.openapi.project.Project getProject() {
    PsiElement parent = getParent();
    return parent == null ? null : parent.getProject();
  }
}
