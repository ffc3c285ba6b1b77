/*
 * Frontend settings controller that takes its storage from the frontend storage service of its
 * component manager. It builds each project controller as another instance of itself bound to that
 * project.
 */
package com.jetbrains.thinclient.settings

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.settings.DelegatedSettingsController
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsController

internal class FrontendSettingsController(project: Project? = null) : RdSettingsController(project) {

  override fun getStorageService(): FrontendSettingsStorageService =
    componentManager.service<FrontendSettingsStorageService>()

  override fun createProjectController(project: Project): DelegatedSettingsController = FrontendSettingsController(project)
}
