/*
 * Runs once per opened project, first doing file work on the IO dispatcher and then switching to
 * the EDT for UI. By default it writes a marker file into old-style system and log directories
 * whose names are built from the current build, and a system property can turn this off. After
 * that it shows a notification if the configuration was imported from another folder. It then
 * clears the property that carries that folder, so later projects in the same process do not show
 * the notification again.
 */
package com.jetbrains.thinclient.editors

import com.intellij.ide.actions.RevealFileAction
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ConfigImportHelper
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.SystemProperties
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.ui.FrontendNotificationsGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.name
import kotlin.io.path.writeText
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager

class ThinClientStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // The property defaults to true, so only an explicit false skips the marker step.
    if (SystemProperties.getBooleanProperty(CREATE_OLD_STYLE_SYSTEM_DIR_MARKER_PROPERTY, true)) {
      // Create marker.txt inside an old-style system directory to ensure that old versions of split-mode IDEs (i.e. 2024.1.2 or older)
      // won't remove those folders.
      withContext(Dispatchers.IO) {
        // The build string is appended directly to the prefix with no separator, and it gives the
        // same folder name that the platform's default path helpers expect for that selector.
        val selector = "JetBrainsClient" + ApplicationInfo.getInstance().build.asStringWithoutProductCode()
        val oldStyleSystemPath = Paths.get(PathManager.getDefaultSystemPathFor(selector))
        val oldStyleLogPath = Paths.get(PathManager.getDefaultLogPathFor(selector))
        for (dir in listOf(oldStyleSystemPath, oldStyleLogPath)) {
          // This is a no-op when the directory already exists; an I/O failure here or in writeText
          // propagates out of execute and skips the notification step.
          dir.createDirectories()
          val markerPath = dir.resolve("marker.txt")
          // Overwrites the marker on every startup; trimIndent strips the shared indentation, and
          // the interpolated key tells the user exactly which property to set to false.
          markerPath.writeText("""
          This file is needed to ensure that previous versions of IntelliJ-based IDEs (2024.1.2 or older) won't remove JetBrains Client
          installation. If you're sure that you don't use such versions on this machine and presence of this directory bothers you, 
          you may delete it, invoke "Edit Custom Properties" action in the frontend process and add the following property to the custom 
          idea.properties file:
          $CREATE_OLD_STYLE_SYSTEM_DIR_MARKER_PROPERTY=false 
        """.trimIndent())
        }
      }
    }
    withContext(Dispatchers.EDT) {
      // The project may have been closed while the IO step ran, so the notification is skipped for
      // a disposed project.
      if (project.isDisposed) return@withContext
      notifyAboutImportedConfigs(project)
    }
  }

  private fun notifyAboutImportedConfigs(project: Project) {
    val configFolder = System.getProperty("intellij.config.imported.from")
    if (configFolder != null) {
      val configFolderPath = Path.of(configFolder)
      showUseSettingsConfigurationFromNotification(project, configFolderPath)
      // Cleared only after the notification is shown, so it appears once per process.
      System.clearProperty("intellij.config.imported.from")
    }
  }

  private fun showUseSettingsConfigurationFromNotification(project: Project, configFolderPath: Path) {
    val configFolderName = configFolderPath.name
    val matcher = ConfigImportHelper.SELECTOR_PATTERN.matcher(configFolderName)
    // A folder name that fully matches the selector pattern, with exactly two groups, is shown as
    // "name version"; any other folder name is shown as it is, as a custom location.
    val notificationText = if (matcher.matches() && matcher.groupCount() == 2) {
      val ideName = matcher.group(1)
      val version = matcher.group(2)
      PlatformFrontendSplitBundle.message("notification.content.config.imported.from.ide", ideName + " " + version)
    }
    else {
      PlatformFrontendSplitBundle.message("notification.content.config.import.from.custom.place", configFolderName)
    }

    // Posted to the "FrontendNotifications" group with an empty title, so only the content text is
    // shown.
    val notification = Notification("FrontendNotifications",
                                    /* title = */ "",
                                    /* content = */ notificationText,
                                    NotificationType.INFORMATION)
    notification.setDisplayId(FrontendNotificationsGroup.DisplayId.USE_SETTINGS_CONFIGURATION_FROM.value)
    val openInSettingsConfigurationFolder = PlatformFrontendSplitBundle.message("notification.action.config.import.place",
                                                                                RevealFileAction.getFileManagerName())
    // The action opens the imported folder in the system file manager and then expires the
    // notification so it cannot be clicked again.
    notification.addAction(object : AnAction(openInSettingsConfigurationFolder) {
      override fun actionPerformed(e: AnActionEvent) {
        RevealFileAction.openDirectory(configFolderPath)
        notification.expire()
      }
    })
    notification.notify(project)
  }

  companion object {
    /**
     * Read through SystemProperties above and also written into the marker text, so both always
     * refer to the same key.
     */
    private const val CREATE_OLD_STYLE_SYSTEM_DIR_MARKER_PROPERTY = "intellij.platform.frontend.create.marker.old.style.system.directory"
  }
}
