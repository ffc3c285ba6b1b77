// Stand-in for the host platform's file editor manager implementation.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope

open class FileEditorManagerImpl(val project: Project, coroutineScope: CoroutineScope) : FileEditorManager(), Disposable {
  init {
    Disposer.register(project, this)
  }

  /** No editor opens in this stand-in yet, so there is none to close. */
  fun closeAllFiles() {}

  /** Headless, editors have no UI unless an implementation asks for it. */
  open fun forceUseUiInHeadlessMode(): Boolean = false

  override fun dispose() {}
}
