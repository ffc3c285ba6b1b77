/*
 * Project preparation step that turns on external-system auto-link when all projects are trusted,
 * then reports success.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.externalSystem.autolink.ExternalSystemUnlinkedProjectSettings
import com.intellij.openapi.project.Project

internal class UnattendedModeManagerImplCompanionPrepareProjectOptionsClosure1x2 : suspend (Project) -> Boolean {
  /**
   * Enables auto-link of external projects if launched in the "trust all projects" mode
   */
  override suspend fun invoke(project: Project): Boolean {
    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      UnattendedModeManagerImpl.LOG.info("Auto-link the project since the configuration contains 'trust all projects'")
      ExternalSystemUnlinkedProjectSettings.getInstance(project).isEnabledAutoLink = true
    }
    // Returns true whether or not the flag was changed.
    return true
  }
}
