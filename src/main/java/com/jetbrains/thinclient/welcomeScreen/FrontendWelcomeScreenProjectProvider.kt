/*
 * Decides whether a non-default project is the welcome-screen project by asking its remote
 * backend's solution for a welcome screen project model, and keeps the model it last found. Later
 * file-color checks read that kept model, so they depend on this check having run first.
 */
package com.jetbrains.thinclient.welcomeScreen

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.WelcomeScreenProjectProvider
import com.jetbrains.rd.ide.model.WelcomeScreenProjectModel
import com.jetbrains.thinclient.RemoteBackend
import java.nio.file.Path

internal class FrontendWelcomeScreenProjectProvider : WelcomeScreenProjectProvider() {
  private var welcomeProjectModel: WelcomeScreenProjectModel? = null

  override fun doIsWelcomeScreenProject(project: Project): Boolean {

    if (project.isDefault) return false

    // If the backend lookup throws, the method returns false before the assignment, so the model
    // kept from an earlier call stays in place.
    welcomeProjectModel = try {
      RemoteBackend.getInstance(project).solution.welcomeScreenProject.valueOrNull
    }
    catch (e: Exception) {
      return false
    }

    return welcomeProjectModel != null
  }

  /**
   * With no kept model, file colors are forced off by default.
   */
  override fun doIsForceDisabledFileColors(): Boolean = welcomeProjectModel?.forceDisabledFileColors ?: true

  override fun canOpenFilesFromSystemFileManager(filePath: Path): Boolean = false

  override fun doGetCreateNewFileProjectPrefix(): String = "welcomeProject"

  override fun getWelcomeScreenProjectName(): String = "RemoteWorkspace"
}
