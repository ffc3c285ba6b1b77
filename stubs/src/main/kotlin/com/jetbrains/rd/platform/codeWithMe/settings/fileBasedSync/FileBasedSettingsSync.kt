// Stand-in for the remote-development platform's file-based settings sync: the backend's remote API
// (its list of settings files with their hashes, their contents, a backup, and the events of changes
// on either side), the file events, the hash and path checks, and the usage counters of the sync.
package com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.rpc.RemoteApis
import com.intellij.util.messages.Topic
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import java.security.MessageDigest

/** The settings files that are never synced: the window layout is of each machine. */
val FILE_BASED_SETTINGS_SYNC_BLACKLIST: Set<String> = setOf("options/window.state.xml")

data class SettingsFileHash(val file: String, val hash: String)

data class SettingsFileBlob(val file: String, val blob: Blob)

sealed class SettingsFileEvent {
  abstract val file: String

  /** The backend asks for this side's file, telling the hash of its own copy. */
  data class Request(override val file: String, val hash: String) : SettingsFileEvent()

  /** The backend's file changed. */
  sealed class Update : SettingsFileEvent() {
    class Written(override val file: String, val blob: Blob) : Update()
    data class Deleted(override val file: String) : Update()
  }
}

interface FileBasedSettingsSyncApi {
  suspend fun getSettingsFileEvents(): ReceiveChannel<SettingsFileEvent>
  suspend fun hasInitialSyncCompletedBefore(): Boolean
  suspend fun getSettingsFileList(): List<SettingsFileHash>
  /** The contents of the files, in the order asked. */
  suspend fun getSettingsFileBlobs(files: List<String>): List<Blob>
  suspend fun getRemoteBasePath(): String
  /** Backs the backend's settings up; answers where, or null when it could not. */
  suspend fun createSettingsBackup(): String?
  /** Writes the files on the backend; an empty blob deletes the file. */
  suspend fun updateSettingsFilesOnBackend(files: List<SettingsFileBlob>)
  suspend fun finishInitialSync()
  /** Answers a request with this side's content. */
  suspend fun copyToBackend(request: SettingsFileEvent.Request, content: ByteArray)
  /** Answers a request: this side has no such file. */
  suspend fun deleteOnBackend(request: SettingsFileEvent.Request)

  companion object {
    fun getInstance(): FileBasedSettingsSyncApi = RemoteApis.get(FileBasedSettingsSyncApi::class)
  }
}

object HashHelper {
  /** Empty for no content, else the SHA-256 of the content in hex. */
  fun calculateSettingsFileHash(content: ByteArray): String =
    if (content.isEmpty()) "" else MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
}

object SecurityHelper {
  /** A settings file is a relative path inside the settings folder. */
  fun validateSettingsFile(file: String): Boolean =
    file.isNotBlank() && !file.startsWith("/") && !file.startsWith("\\") && ':' !in file && file.split('/', '\\').none { it == ".." }
}

interface SettingsFileListener {
  fun settingsFileWritten(file: String)
  fun settingsFileDeleted(file: String)

  companion object {
    @JvmField
    val SETTINGS_FILE_TOPIC = Topic(SettingsFileListener::class.java)
  }
}

/** Counts how conflicts of the first sync are resolved (logged at debug level). */
object FileBasedSettingsSyncConflictsCollector {
  private val log = Logger.getInstance(FileBasedSettingsSyncConflictsCollector::class.java)

  fun logNotificationShown() = log.debug("conflict notification shown")
  fun logLocalSettingsApplied() = log.debug("local settings applied")
  fun logRemoteSettingsApplied() = log.debug("remote settings applied")
  fun logDiffShown() = log.debug("diff shown")
}

object FileBasedSettingsSyncGeneralCollector {
  private val log = Logger.getInstance(FileBasedSettingsSyncGeneralCollector::class.java)

  fun logSettingsFileNotIncludedInFirstInitialSync() = log.debug("settings file not included in the first initial sync")
}
