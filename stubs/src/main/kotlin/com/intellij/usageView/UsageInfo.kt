// Stand-in for the host platform's usage infos (the usage views' PSI side), and the usage view bundle.
package com.intellij.usageView

import com.intellij.psi.PsiElement

open class UsageInfo(element: PsiElement) {
  /**
   * The element is kept as given; the platform's usage info holds a smart pointer and gives null
   * once the element is invalid.
   */
  open val element: PsiElement? = element
}

object UsageViewBundle {
  private val messages = mapOf("progress.title.waiting.for.usages" to "Waiting for usages")

  @JvmStatic
  fun message(key: String, vararg params: Any): String = java.text.MessageFormat.format(messages.getValue(key), *params)
}
