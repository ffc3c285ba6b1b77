// Stand-in for the remote-development platform's message bundle, with the texts the project asks of it.
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
  private val messages = mapOf("product.name" to "Remote Development Frontend")

  @JvmStatic
  fun message(key: String, vararg params: Any): String = java.text.MessageFormat.format(messages.getValue(key), *params)
}
