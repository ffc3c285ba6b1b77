/*
 * Places the hover documentation popup at the visual position of the target offset itself,
 * ignoring the PSI element entirely.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.HoverDocPopupLocationProvider
import com.intellij.openapi.editor.VisualPosition
import com.intellij.psi.PsiElement

class ThinClientHoverDocPopupLocationProvider : HoverDocPopupLocationProvider {
  override fun getPopupPosition(targetOffset: Int, element: PsiElement?, editor: Editor): VisualPosition {
    return editor.offsetToVisualPosition(targetOffset)
  }
}
