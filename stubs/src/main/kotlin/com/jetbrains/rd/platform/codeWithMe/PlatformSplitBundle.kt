// Stand-in for the remote-development platform's message bundle, with the texts the project asks of it.
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
  /**
   * Fixed texts here, unlike the platform's bundle, which loads them from a properties file.
   */
  private val messages = mapOf(
    "product.name" to "Remote Development Frontend",
    "control.center.tab.connection.config.widget.connection.config.panel.reconnection.timeout.entry.name" to "Reconnection timeout",
    "dialog.title.submit.logs.request" to "The host asks for the logs of this client ({0}). Send them?",
    "dialog.title.submit.logs" to "Send Logs",
    "dialog.title.submit.logs.allow" to "Send",
    "controller.remote.dev" to "Controller of a remote development session",
    "remote.files.target.directory.chooser.title" to "Choose a folder on the {0,choice,0#host|1#client} for the files",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any): String = java.text.MessageFormat.format(messages.getValue(key), *params)
}
