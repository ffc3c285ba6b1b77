package com.jetbrains.rdclient.usages

import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo

/**
 * Keeps its element itself rather than finding it again, so range updates made to the element are
 * what every reader of this info sees.
 */
class FrontendStickyUsageInfo(val psiElement: FrontendUsagePsiElement) : UsageInfo(psiElement) {
  /**
   * Always the element given at construction; it is never looked up again.
   */
  override val element: PsiElement
    get() = psiElement
}
