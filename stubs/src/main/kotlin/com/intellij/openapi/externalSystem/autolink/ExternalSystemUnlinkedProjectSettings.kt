// Stand-in for the host platform's per-project setting of linking build-tool projects found in it.
package com.intellij.openapi.externalSystem.autolink

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ExternalSystemUnlinkedProjectSettings {
  var isEnabledAutoLink: Boolean = false

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ExternalSystemUnlinkedProjectSettings = project.service()
  }
}
