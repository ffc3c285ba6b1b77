/*
 * When a project's service container is set up in a headless environment, replaces the project's
 * FileEditorManager service with the test frontend implementation; in other environments the
 * registrations are left as they are.
 */
package com.jetbrains.thinclient.connection

import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectServiceContainerCustomizer
import com.intellij.util.application
import com.jetbrains.rdclient.fileEditors.TestFrontendFileEditorManager

internal class ThinClientProjectServiceCustomizer : ProjectServiceContainerCustomizer {

  override fun serviceRegistered(project: Project) {
    if (application.isHeadlessEnvironment) {
      // In headless mode the file editor manager is replaced by the test frontend implementation
      val pluginDescriptor = PluginManager.getPluginByClass(TestFrontendFileEditorManager::class.java) ?: PluginManagerCore.getPlugin(PluginManagerCore.CORE_ID)!!
      (project as ComponentManagerEx).registerService(FileEditorManager::class.java, TestFrontendFileEditorManager::class.java, pluginDescriptor, true)
    }
  }
}
