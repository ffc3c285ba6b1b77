// Stand-in for the protocol platform's bundle of UI texts: just the texts the project asks of it.
package com.jetbrains.rd.ui

/** The protocol platform's UI texts. */
object RdUiBundle {
  private val messages = mapOf(
    "waiting.for.network.action.error" to "Waiting for the connection to the host; the action cannot run now",
    "waiting.for.network.editor.header.text" to "Waiting for the connection to the host",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any): String = java.text.MessageFormat.format(messages.getValue(key), *params)
}
