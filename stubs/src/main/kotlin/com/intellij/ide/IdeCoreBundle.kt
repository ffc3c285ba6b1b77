// Stand-in for the host platform's core message bundle, with the texts the project asks of it.
package com.intellij.ide

object IdeCoreBundle {
  private val messages = mapOf("message.nothingToShow" to "Nothing to show")

  @JvmStatic
  fun message(key: String, vararg params: Any): String = java.text.MessageFormat.format(messages.getValue(key), *params)
}
