// Stand-in for the host platform's welcome-screen project: the project that the welcome screen shows
// files in; a plugin's provider (extension point "com.intellij.welcomeScreenProjectProvider") tells
// which project that is.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.nio.file.Path

abstract class WelcomeScreenProjectProvider {
  protected abstract fun doIsWelcomeScreenProject(project: Project): Boolean
  protected abstract fun doIsForceDisabledFileColors(): Boolean
  protected abstract fun doGetCreateNewFileProjectPrefix(): String
  abstract fun canOpenFilesFromSystemFileManager(filePath: Path): Boolean
  abstract fun getWelcomeScreenProjectName(): String

  companion object {
    private val EP_NAME = ExtensionPointName<WelcomeScreenProjectProvider>("com.intellij.welcomeScreenProjectProvider")

    @JvmStatic
    fun isWelcomeScreenProject(project: Project): Boolean = EP_NAME.extensionList.any { it.doIsWelcomeScreenProject(project) }

    /** File colours are off when a provider that claims the project says so. */
    @JvmStatic
    fun isForceDisabledFileColors(project: Project): Boolean =
      EP_NAME.extensionList.firstOrNull { it.doIsWelcomeScreenProject(project) }?.doIsForceDisabledFileColors() ?: false
  }
}
