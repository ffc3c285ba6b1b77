// Stand-in for the host platform's code insight message bundle, with the texts the project asks of it.
package com.intellij.codeInsight

object CodeInsightBundle {
  private val messages = mapOf("searching.for.implementations" to "Searching for implementations...")

  @JvmStatic
  fun message(key: String, vararg params: Any): String = java.text.MessageFormat.format(messages.getValue(key), *params)
}
