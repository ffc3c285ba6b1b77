// Stand-in for the host platform's placement of the documentation popup shown on hover.
package com.intellij.openapi.editor

import com.intellij.psi.PsiElement

interface HoverDocPopupLocationProvider {
  fun getPopupPosition(targetOffset: Int, element: PsiElement?, editor: Editor): VisualPosition
}
