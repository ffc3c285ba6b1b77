// Stand-in for the host platform's PSI helpers: the element that stands for no element, an element's type.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.FakePsiElement
import com.intellij.psi.tree.IElementType

object PsiUtilCore {
  @JvmField
  val NULL_PSI_ELEMENT: PsiElement = object : FakePsiElement() {
    override fun getProject() = throw UnsupportedOperationException("No project for the null element")
    override fun getParent(): PsiElement? = null
    override fun toString() = "NULL_PSI_ELEMENT"
  }
}

/** The type of the element's node; null for an element with no node. */
val PsiElement.elementType: IElementType? get() = node?.elementType
