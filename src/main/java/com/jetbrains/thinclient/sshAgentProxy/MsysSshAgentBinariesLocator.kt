/*
 * Resolves the directory with msys2 ssh-agent tools: when running from sources it asks a
 * dev-sources provider extension, otherwise it returns the lib directory entry if that is a
 * directory, then the preinstalled plugin entry, and throws IllegalStateException when neither
 * exists.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Provides path to the msys2 tools required to run ssh-add
 */
object MsysSshAgentBinariesLocator {
  fun getMsysSshAgentDirectory(): Path {
    if (PluginManagerCore.isRunningFromSources()) {
      // With several registered providers only the first one is used; with none, the optional
      // content module is not loaded.
      val provider = MsysSshAgentDevSourcesBinariesProvider.EP_NAME.extensionList.firstOrNull()
                     ?: throw IllegalStateException("Cannot resolve msys2 ssh-agent binaries from sources: " +
                                                    "the optional 'intellij.platform.frontend.split.devSources' " +
                                                    "content module isn't loaded. This product configuration " +
                                                    "doesn't bundle 'intellij.platform.commercial.dependencies'.")
      return provider.devSourcesDirectory
    }

    val nativePath = Paths.get(PathManager.getLibPath(), TARGET_DIR_NAME)
    val embeddedClientPath =  Paths.get(PathManager.getPreInstalledPluginsPath(), "cwm-plugin/msys-ssh-agent")

    return when {
      // When both directories exist, the lib path wins.
      Files.isDirectory(nativePath) -> nativePath
      Files.isDirectory(embeddedClientPath) -> embeddedClientPath
      else -> throw IllegalStateException("Unable to find msys2 ssh agent binaries at $embeddedClientPath")
    }
  }

  private const val TARGET_DIR_NAME = "msys-ssh-agent"
}
