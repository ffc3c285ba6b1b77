/*
 * Test file editor manager that closes every open file when its own project starts closing, and
 * keeps UI components even in headless mode.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import kotlinx.coroutines.CoroutineScope

class TestFrontendFileEditorManager(project: Project, coroutineScope: CoroutineScope) : FileEditorManagerImpl(project, coroutineScope) {
  init {
    // Connecting with this as parent ends the subscription when the manager is disposed.
    project.messageBus.connect(this).subscribe(ProjectCloseListener.TOPIC, object : ProjectCloseListener {
      override fun projectClosing(project: Project) {
        // The topic reports the closing of any project, so only this manager's own project
        // triggers the close.
        if (this@TestFrontendFileEditorManager.project === project) {
          closeAllFiles()
        }
      }
    })
  }

  override fun forceUseUiInHeadlessMode(): Boolean = true
}
