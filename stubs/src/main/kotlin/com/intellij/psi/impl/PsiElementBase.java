// Stand-in for the host platform's base of PSI elements that are items the user can go to.
package com.intellij.psi.impl;

import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;

public abstract class PsiElementBase extends UserDataHolderBase implements PsiElement, NavigationItem {
  public PsiElement[] getChildren() {
    return new PsiElement[0];
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public ItemPresentation getPresentation() {
    return null;
  }

  @Override
  public void navigate(boolean requestFocus) {
  }

  /**
   * This never navigates, unlike the host platform's base, which goes to the element's source.
   */
  @Override
  public boolean canNavigate() {
    return false;
  }
}
