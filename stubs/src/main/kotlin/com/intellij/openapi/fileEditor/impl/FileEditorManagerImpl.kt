// Stand-in for the host platform's file editor manager implementation.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CopyOnWriteArrayList

open class FileEditorManagerImpl(val project: Project, coroutineScope: CoroutineScope) : FileEditorManager(), Disposable {
  /** Paths of the files open in editors, in opening order. */
  val openFilePaths: MutableList<String> = CopyOnWriteArrayList()

  init {
    Disposer.register(project, this)
  }

  fun closeAllFiles() = openFilePaths.clear()

  /** Headless, editors have no UI unless an implementation asks for it. */
  open fun forceUseUiInHeadlessMode(): Boolean = false

  override fun dispose() {}
}
