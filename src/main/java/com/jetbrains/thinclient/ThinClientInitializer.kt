/*
 * Checks, once a project opens, that the JVM property idea.paths.customizer names
 * FrontendProcessPathCustomizer, and logs the result with a severity that depends on whether
 * process-per-project support is enabled. When that support is enabled, it also writes the IDE
 * home directory path into a .home file in the log directory.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.P3Support
import com.intellij.openapi.project.impl.processPerProjectSupport
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.ide.impl.startup.multiProcess.FrontendProcessPathCustomizer
import com.intellij.util.io.write
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThinClientInitializer : ProjectActivity {
  override suspend fun execute(project: Project) {
    val logger = Logger.getInstance(ThinClientInitializer::class.java)
    // When support is enabled, a mismatched customizer is logged as an error. When it is disabled,
    // a match only logs info and a mismatch only warns.
    if (processPerProjectSupport().isEnabled) {
      if (!checkPathCustomizer()) {
        logger.error("${P3Support::class.simpleName} is enabled, but the current path customizer is ${pathCustomizerValue()} and the expected path customizer is ${expectedPathCustomizer()}.")
      }
      withContext(Dispatchers.IO) {
        // The file write runs on Dispatchers.IO so that the suspending activity does not block its
        // caller's thread.
        val homePathPointerFile = PathManager.getLogDir().resolve(".home")
        homePathPointerFile.write(PathManager.getHomeDir().toString())
      }
    }
    else {
      if (checkPathCustomizer()) {
        logger.info("Process per connection mode is disabled")
      }
      else {
        logger.warn("JetBrains Client must be started with -Didea.paths.customizer=${expectedPathCustomizer()} VM option to support process per connection mode even if it's currently disabled")
      }
    }
  }

  /**
   * An unset property gives null, which fails this comparison against the class's qualified name.
   */
  private fun checkPathCustomizer(): Boolean = pathCustomizerValue() == expectedPathCustomizer()

  private fun expectedPathCustomizer(): String? = FrontendProcessPathCustomizer::class.qualifiedName

  private fun pathCustomizerValue() = System.getProperty("idea.paths.customizer")
}
