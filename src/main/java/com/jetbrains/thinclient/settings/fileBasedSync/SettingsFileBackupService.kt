package com.jetbrains.thinclient.settings.fileBasedSync

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.logger
import java.io.IOException
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.copyToRecursively
import kotlin.io.path.exists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Backs up this client's settings files before the host's settings overwrite them: the settings
 * folder's "options" is copied to a dated folder beside it.
 */
internal object SettingsFileBackupService {
  private val LOG = logger<SettingsFileBackupService>()

  /** Answers where the backup is, or null when it could not be made. */
  @OptIn(kotlin.io.path.ExperimentalPathApi::class)
  suspend fun backupSettingsFrontend(): String? = withContext(Dispatchers.IO) {
    val configDir = PathManager.getOriginalConfigDir()
    val options = configDir.resolve("options")
    // One folder per second, so a second backup in the same second writes into the same folder;
    // overwrite allows that.
    val backup = configDir.resolve("backup").resolve("options-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")))
    try {
      Files.createDirectories(backup)
      // Without an options folder the backup folder is still made, empty, and its path answered;
      // links are copied as links.
      if (options.exists()) options.copyToRecursively(backup, followLinks = false, overwrite = true)
      backup.toString()
    }
    catch (e: IOException) {
      LOG.warn("Failed to back up the settings to $backup", e)
      null
    }
  }
}
