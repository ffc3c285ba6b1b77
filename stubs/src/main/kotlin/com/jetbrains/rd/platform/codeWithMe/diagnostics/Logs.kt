// Stand-in for the remote-development platform's log collection: the Collect Logs action that packs
// the logs of both sides, and the removal of temporary archives.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Deletes the temporary archive and its folder, when the folder holds nothing else. */
fun Path.deleteTempDirectory() {
  Files.deleteIfExists(this)
  parent?.takeIf { Files.isDirectory(it) && Files.list(it).use { files -> files.findAny().isEmpty } }?.let(Files::delete)
}

/** Collects the logs of the backend and the client into one archive, where it can, and tells where it is. */
abstract class CollectZippedLogsWithRemoteActionBase : AnAction("Collect Logs") {
  abstract suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File?

  open fun canCollectRemoteLogs(project: Project?): Boolean = false

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project
    (ApplicationManager.getApplication() as ComponentManagerEx).coroutineScope.launch {
      val file = if (canCollectRemoteLogs(project)) collectLogs(project, true) else null
      val text = if (file != null) "The logs are saved to ${file.path}" else "No logs were collected"
      Notification("Collect Logs", "Collect Logs", text, if (file != null) NotificationType.INFORMATION else NotificationType.WARNING).notify(project)
    }
  }
}
