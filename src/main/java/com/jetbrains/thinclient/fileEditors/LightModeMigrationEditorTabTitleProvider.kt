/*
 * While the project's light-mode editor migration is in progress, titles editor tabs with the
 * file's presentable name. Otherwise it returns null, with the same logic in the blocking and the
 * suspend variant.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class LightModeMigrationEditorTabTitleProvider : EditorTabTitleProvider {
  override fun getEditorTabTitle(project: Project, file: VirtualFile): String? {
    val migrationService = project.service<LightModeEditorMigrationService>()

    // The flag is read on every call rather than cached, so the result follows the service's
    // current state.
    return if (migrationService.isMigrationInProgress) {
      file.presentableName
    } else {
      null
    }
  }

  override suspend fun getEditorTabTitleAsync(project: Project, file: VirtualFile): String? {
    val migrationService = project.service<LightModeEditorMigrationService>()
    return if (migrationService.isMigrationInProgress) {
      file.presentableName
    } else {
      null
    }
  }
}
