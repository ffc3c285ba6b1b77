// Stand-in for the host platform's PSI helpers: the element that stands for no element.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.FakePsiElement

object PsiUtilCore {
  @JvmField
  val NULL_PSI_ELEMENT: PsiElement = object : FakePsiElement() {
    override fun getProject() = throw UnsupportedOperationException("No project for the null element")
    override fun getParent(): PsiElement? = null
    override fun toString() = "NULL_PSI_ELEMENT"
  }
}
