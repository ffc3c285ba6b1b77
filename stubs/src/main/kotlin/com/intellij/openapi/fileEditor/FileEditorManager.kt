// Stand-in for the host platform's file editor manager: the files open in a project's editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

abstract class FileEditorManager {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
