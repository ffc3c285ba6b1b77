package com.intellij.platform.frontend.split.base.undo

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.util.application

/**
 * Speculative undo (the frontend undoes first, the backend follows): whether it went out of step
 * with the backend for the files of an editor.
 */
interface SpeculativeUndoService {
  fun isSpeculativeUndoCorrupted(editor: FileEditor?): Boolean

  fun markSpeculativeUndoCorrupted(editor: FileEditor?)

  /**
   * Both levels come from the service container, so callers with the same project share one
   * instance.
   */
  companion object {
    /** The project's service; the application's one when there is no project. */
    fun getService(project: Project?): SpeculativeUndoService = project?.service() ?: application.service()
  }
}
