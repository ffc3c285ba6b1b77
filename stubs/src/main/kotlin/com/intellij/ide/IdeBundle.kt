// Stand-in for the host platform's IDE message bundle, with the texts the project asks of it.
package com.intellij.ide

object IdeBundle {
  private val messages = mapOf(
    "empty.text.project.view" to "Project View",
    "empty.text.go.to.file" to "Go to File",
    "empty.text.recent.files" to "Recent Files",
    "empty.text.navigation.bar" to "Navigation Bar",
    "windows.native.common.dialog.open" to "Open",
    "collect.host.logs.progress.title" to "Collecting the host's logs",
    "collect.local.logs.progress.title" to "Collecting the logs of this client",
    "collect.logs.progress.title" to "Collecting logs",
    "label.select.configuration.element" to "Select a configuration element in the tree to edit its settings",
    "ide.restart.action" to "Restart",
  )

  /**
   * Only the keys in the map resolve; any other key throws NoSuchElementException, while the
   * platform's bundle holds far more texts.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any): String = java.text.MessageFormat.format(messages.getValue(key), *params)
}
