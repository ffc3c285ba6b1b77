// Stand-in for the host platform's leaf elements: a node of the syntax tree with its own text and
// no children, which is its own PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public class LeafPsiElement implements ASTNode, PsiElement {
  private final IElementType type;
  private final CharSequence text;

  public LeafPsiElement(IElementType type, CharSequence text) {
    this.type = type;
    this.text = text;
  }

  @Override
  public IElementType getElementType() {
    return type;
  }

  @Override
  public CharSequence getChars() {
    return text;
  }

  @Override
  public String getText() {
    return text.toString();
  }

  @Override
  public Project getProject() {
    return null;
  }

  @Override
  public Language getLanguage() {
    return type.getLanguage();
  }

  /**
   * This leaf is not linked into a tree, so it has no parent, file or project, unlike the host
   * platform's leaves.
   */
  @Override
  public PsiElement getParent() {
    return null;
  }

  @Override
  public PsiFile getContainingFile() {
    return null;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public String toString() {
    return "PsiElement(" + type + ")";
  }
}
