package com.intellij.platform.frontend.split.connection

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * A step that moves a project the client opened itself in light mode over to the backend's session,
 * once the backend serves that project.
 */
interface LightModeProjectMigration {
  /**
   * Suspends. It runs with the backend's session for the project being moved.
   */
  suspend fun migrateProject(projectSession: ClientProjectSession)

  companion object {
    val EP_NAME: ExtensionPointName<LightModeProjectMigration> = ExtensionPointName("com.intellij.frontend.lightModeProjectMigration")
  }
}
