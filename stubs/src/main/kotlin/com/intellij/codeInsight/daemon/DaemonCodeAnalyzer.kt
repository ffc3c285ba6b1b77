// Stand-in for the host platform's code analysis of the open files of a project (a project
// service): restarting it, and the topic that tells when a pass over some editors starts and ends.
// The frontend runs no analysis passes of its own here: a restart is a pass that finds nothing.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

@Service(Service.Level.PROJECT)
class DaemonCodeAnalyzer(private val project: Project) {
  interface DaemonListener {
    fun daemonStarting(fileEditors: Collection<FileEditor>) {}
    fun daemonFinished(fileEditors: Collection<FileEditor>) {}
  }

  /** Runs a pass over the selected editors: its listeners hear it start and finish. */
  fun restart(reason: Any) {
    // Both events fire at once here; the platform's restart runs its passes later, in the
    // background.
    val editors = FileEditorManager.getInstance(project).selectedEditors.toList()
    val publisher = project.messageBus.syncPublisher(DAEMON_EVENT_TOPIC)
    publisher.daemonStarting(editors)
    publisher.daemonFinished(editors)
  }

  companion object {
    @JvmField
    val DAEMON_EVENT_TOPIC = Topic(DaemonListener::class.java)

    @JvmStatic
    fun getInstance(project: Project): DaemonCodeAnalyzer = project.service()
  }
}
