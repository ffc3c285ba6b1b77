// Stand-in for the host platform's application implementation, with the host's own services.
package com.intellij.openapi.application.impl

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionManagerImpl
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.impl.EditorEmptyTextPainter
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.serviceContainer.ComponentManagerImpl
import java.awt.GraphicsEnvironment

class ApplicationImpl : ComponentManagerImpl(null), Application {
  override val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  /** What the host does once the application has decided to exit, given the exit code. */
  @Volatile
  var exitHandler: (Int) -> Unit = {}

  init {
    registerService(ProjectManager::class.java, ProjectManagerImpl::class.java)
    registerService(ActionManager::class.java, ActionManagerImpl::class.java)
    registerService(EditorEmptyTextPainter::class.java, EditorEmptyTextPainter::class.java)
    registerService(ClientSessionsManager::class.java, ClientSessionsManager::class.java)
  }

  override fun exit() = exit(false, false, false, 0)

  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean, exitCode: Int) {
    messageBus.syncPublisher(AppLifecycleListener.TOPIC).appWillBeClosed(restart)
    exitHandler(exitCode)
  }

  override fun toString() = "Application"
}
