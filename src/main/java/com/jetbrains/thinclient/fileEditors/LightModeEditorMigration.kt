/*
 * Hooks into the light-mode project migration step by handing the whole migration to the project's
 * LightModeEditorMigrationService and suspending until it returns.
 */
package com.jetbrains.thinclient.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.platform.frontend.split.connection.LightModeProjectMigration

class LightModeEditorMigration : LightModeProjectMigration {
  override suspend fun migrateProject(projectSession: ClientProjectSession) {
    projectSession.project.service<LightModeEditorMigrationService>().migrateProject()
  }
}
