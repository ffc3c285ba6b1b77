// Stand-in for the host platform's core message bundle, with the texts the project asks of it.
package com.intellij.core

object CoreBundle {
  private val messages = mapOf(
    "editing.read.only.file.hint" to "This file is read-only",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any): String = java.text.MessageFormat.format(messages.getValue(key), *params)
}
