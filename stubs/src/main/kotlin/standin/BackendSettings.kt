// Stand-in for the backend's settings and diagnostics: it keeps the settings the console gives (a
// settings page with one option, its language and region, its new-UI flag) and records what the
// frontend sends back (its language and region, UI scale, data sharing, restart requests, the pages it
// opened and applied). It also serves the frontend's asks: its logs, its fingerprints, the page's
// searchable option, the settings helper's report, its settings files, restoring its defaults,
// its language plugins, its side of simulated file transfers, and the test bridges.
package standin

import com.intellij.idea.AppMode
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.rpc.RemoteApis
import com.intellij.remoteDev.tests.modelGenerated.getDistributedTestBridgeModel
import com.intellij.remoteDev.tests.modelGenerated.lambdaTestBridgeModel
import com.intellij.util.io.Compressor
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableInfo
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.SearchableOption
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.codeWithMe.model.getRemoteSearchableOptions
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.codeWithMe.model.syncedSettingsModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.HelperInfoResult
import com.jetbrains.rd.ide.model.LocaleAndRegionModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.ide.model.languagePluginsSyncModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionHandler
import com.jetbrains.rd.platform.codeWithMe.settings.RdSettingsSyncHelper
import com.jetbrains.rd.platform.codeWithMe.settings.defaults.DefaultSettingsApi
import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulation
import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulationApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.HashHelper
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileBlob
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileEvent
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileHash
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the backend's settings and diagnostics in memory and in a temporary folder. start()
 * installs handlers on the protocol's models and registers three remote APIs; after that, the
 * frontend's calls only change the fields here, and describe() sums them up. Plugin installs,
 * restarts and restores of the default settings are only recorded: nothing is installed, restarted
 * or reset.
 */
class BackendSettings(private val protocol: Protocol, private val lifetime: Lifetime, private val projectId: RdProjectId) {
  /** The backend's settings page: its option's stored value, and the value its (projected) page shows. */
  class Page(val id: String, val name: String, val option: String, var stored: String) {
    var shown: String = stored
  }

  var page: Page? = null
    private set
  /** Times the frontend applied the page, opened and closed the Settings. */
  val settingsEvents: MutableList<String> = CopyOnWriteArrayList()
  val restartRequests: MutableList<String> = CopyOnWriteArrayList()
  /** The simulated file transfers the backend took its side of, e.g. "received test1: 1048576 bytes". */
  val transfers: MutableList<String> = CopyOnWriteArrayList()
  var dataSharing: Boolean? = null
    private set
  val plugins: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /** The backend's settings files (by path in its settings folder) and whether a first sync was made. */
  val settingsFiles: MutableMap<String, ByteArray> = ConcurrentHashMap()
  var initialSyncCompleted = false
  var defaultsRestoreRequested = false
    private set
  private val settingsFileEvents = Channel<SettingsFileEvent>(Channel.UNLIMITED)
  private val log = CopyOnWriteArrayList<String>()
  /**
   * A random id, new for each instance, is the only fingerprint the frontend ever gets.
   */
  private val fingerprint = UUID.randomUUID().toString()
  private val transmission = FileTransmissionHandler(lifetime, protocol.fileTransmissionModel)
  private val home = Files.createTempDirectory("backend-settings")

  private val remoteSettings get() = protocol.remoteSettingsModel

  fun start() {
    AppMode.runAsRemoteDevHost { protocol.syncedSettingsModel.isNewUiEnabledOnBackend.set(true) }
    protocol.syncedSettingsModel.ideScaleOnBackend.advise(lifetime) { record("UI scale of the frontend: $it") }
    protocol.syncedSettingsModel.dataSharingEnabled.advise(lifetime) { dataSharing = it }
    protocol.settingsModel.frontendLocaleAndRegion.advise(lifetime) { it?.let { value -> record("Language and region of the frontend: ${value.localeTag}, ${value.regionName}") } }
    protocol.codeWithMeUnattendedHostControlModel.backendShouldRestart.advise(lifetime) { restartRequests.add("restart") }
    protocol.settingsModel.collectHelperInfo.set { args ->
      HelperInfoResult(RdSettingsSyncHelper.collectSettingsInfo(ProjectManager.getInstance().defaultProject, args.name).first, emptyList())
    }
    getRemoteSearchableOptions(protocol).requestOptions.set { _ ->
      listOfNotNull(page?.let { SearchableOption(it.option, null, it.option, it.id, it.name) })
    }
    protocol.codeWithMeDiagnosticsModel.getFingerprints.set { _ -> FingerprintsData(listOf(fingerprint)) }
    protocol.codeWithMeDiagnosticsModel.getLogsFromHost.set { _ -> offerLogs() }
    protocol.languagePluginsSyncModel.run {
      isPluginInstalledOnBackend.set { id -> id in plugins }
      // Installing only adds the id to plugins, so nothing is downloaded or loaded. Because
      // Set.add is used, the answer is false for an id that is already in the set.
      installOnBackend.set { id -> plugins.add(id).also { record("Installed plugin $id") } }
      uninstallOnBackend.set { id -> plugins.remove(id).also { record("Uninstalled plugin $id") } }
      // Disabling leaves the id in plugins and only records the event, so the plugin still counts
      // as installed.
      disableOnBackend.set { id -> (id in plugins).also { if (it) record("Disabled plugin $id") } }
    }
    RemoteApis.register(FileBasedSettingsSyncApi::class, FileSync())
    RemoteApis.register(DefaultSettingsApi::class, Defaults())
    RemoteApis.register(FileTransferSimulationApi::class, Transfers())
    protocol.lambdaTestBridgeModel.run {
      // The handler is empty, so a sync call does no work here and answers at once.
      syncCall.set { _ -> }
      connected.value = true
    }
    protocol.getDistributedTestBridgeModel().run {
      syncCall.set { _ -> }
      connected.value = true
    }
  }

  /**
   * The backend offers a settings page with one option; the frontend shows it among its Settings,
   * those of the backend's project and those without a project.
   */
  fun publishPage(id: String, name: String, option: String, value: String) {
    page = Page(id, name, option, value)
    for (key in listOf(RemoteSettingsSessionKey(null), RemoteSettingsSessionKey(projectId))) {
      remoteSettings.remoteSettingsSessions.remove(key)?.plannedToDispose?.set(true)
      val session = RemoteSettingsSession(listOf(ConfigurableInfo(id, name, null, 0, null, "backend.$id", null, false)), emptyList())
      session.show.advise(lifetime) { settingsEvents.add("shown") }
      session.apply.advise(lifetime) { settingsEvents.add("closed with OK") }
      session.cancel.advise(lifetime) { settingsEvents.add("cancelled") }
      session.configurablesModels.adviseAddRemove(lifetime) { addRemove, modelId, model -> if (addRemove == AddRemove.Add && modelId == id) serve(model) }
      remoteSettings.remoteSettingsSessions[key] = session
    }
  }

  /** The backend's page now shows another value for its option (as when the user edits it there). */
  fun editPage(value: String) {
    val page = page ?: return
    page.shown = value
    remoteSettings.remoteSettingsSessions.values.forEach { it.configurablesModels[page.id]?.isModified?.set(page.shown != page.stored) }
  }

  private fun serve(model: ConfigurableModel) {
    val page = page ?: return
    settingsEvents.add("page ${page.id} opened")
    model.contentComponent.advise(lifetime) { it?.content?.set(EmptyConfigurableComponentContent) }
    model.checkIsModified.advise(lifetime) { model.isModified.set(page.shown != page.stored) }
    model.apply.advise(lifetime) {
      page.stored = page.shown
      settingsEvents.add("page ${page.id} applied: ${page.option}=${page.stored}")
      model.isModified.set(false)
    }
    model.reset.advise(lifetime) { page.shown = page.stored }
    model.isModified.set(page.shown != page.stored)
  }

  /** The backend's UI language and region; the frontend compares them with its own. */
  fun setLocaleAndRegion(localeTag: String, region: String) {
    protocol.settingsModel.backendLocaleAndRegion.set(LocaleAndRegionModel(localeTag, region))
  }

  /** The backend switches its UI generation; the frontend follows. */
  fun setNewUi(enabled: Boolean) = AppMode.runAsRemoteDevHost { protocol.syncedSettingsModel.isNewUiEnabledOnBackend.set(enabled) }

  /** The backend's settings file changed (or was deleted, with no content); the frontend hears it. */
  fun changeSettingsFile(file: String, content: String?) {
    if (content == null) settingsFiles.remove(file) else settingsFiles[file] = content.toByteArray()
    settingsFileEvents.trySend(if (content == null) SettingsFileEvent.Update.Deleted(file) else SettingsFileEvent.Update.Written(file, Blob(content.toByteArray())))
  }

  /** The backend asks for the frontend's copy of its settings file. */
  fun requestSettingsFile(file: String) {
    settingsFileEvents.trySend(SettingsFileEvent.Request(file, HashHelper.calculateSettingsFileHash(settingsFiles[file] ?: ByteArray(0))))
  }

  private fun record(line: String) {
    log.add("${java.time.LocalDateTime.now()} $line")
  }

  /** Zips the backend's log and offers it for fetching. */
  private fun offerLogs(): LogFileData {
    val logFile = home.resolve("backend.log")
    Files.write(logFile, (listOf("Backend ${Backend.BUILD} settings log") + log).joinToString("\n").toByteArray())
    val zip = Files.createTempDirectory(home, "logs").resolve("backend-logs.zip")
    Compressor.Zip(zip).use { it.addFile("backend.log", logFile) }
    val request = FileTransmissionRequest(zip.fileName.toString(), UUID.randomUUID())
    transmission.sendFileAsync(zip.toFile(), request)
    return LogFileData(request.name, request.uuid)
  }

  private inner class FileSync : FileBasedSettingsSyncApi {
    override suspend fun getSettingsFileEvents(): ReceiveChannel<SettingsFileEvent> = settingsFileEvents
    override suspend fun hasInitialSyncCompletedBefore(): Boolean = initialSyncCompleted
    override suspend fun getSettingsFileList(): List<SettingsFileHash> = settingsFiles.map { (file, content) -> SettingsFileHash(file, HashHelper.calculateSettingsFileHash(content)) }
    override suspend fun getSettingsFileBlobs(files: List<String>): List<Blob> = files.map { Blob(settingsFiles[it] ?: ByteArray(0)) }
    override suspend fun getRemoteBasePath(): String = home.resolve("options").toString()

    override suspend fun createSettingsBackup(): String {
      val backup = Files.createDirectories(home.resolve("backup").resolve("options-${System.nanoTime()}"))
      settingsFiles.forEach { (file, content) -> Files.createDirectories(backup.resolve(file).parent); Files.write(backup.resolve(file), content) }
      return backup.toString()
    }

    override suspend fun updateSettingsFilesOnBackend(files: List<SettingsFileBlob>) =
      files.forEach { if (it.blob.bytes.isEmpty()) settingsFiles.remove(it.file) else settingsFiles[it.file] = it.blob.bytes }

    override suspend fun finishInitialSync() {
      initialSyncCompleted = true
    }

    override suspend fun copyToBackend(request: SettingsFileEvent.Request, content: ByteArray) {
      settingsFiles[request.file] = content
    }

    override suspend fun deleteOnBackend(request: SettingsFileEvent.Request) {
      settingsFiles.remove(request.file)
    }
  }

  private inner class Transfers : FileTransferSimulationApi {
    override suspend fun launchTransfer(front2Back: Boolean, fileName: String, fileSize: Long) {
      val request = FileTransmissionRequest(fileName, FileTransferSimulation.requestUuid)
      if (front2Back) transmission.receiveFileAsync(request).thenAccept { transfers.add("received $fileName: ${it.length()} bytes"); it.delete() }
      else FileTransferSimulation.generateTestFile(fileSize).let { file ->
        transmission.sendFileAsync(file, request).thenRun { transfers.add("sent $fileName: ${file.length()} bytes"); file.delete() }
      }
    }
  }

  private inner class Defaults : DefaultSettingsApi {
    override suspend fun getNextBackupPath(): String = home.resolve("backup").resolve("config").toString()

    /**
     * Only the flag and a restart request are recorded: no settings are reset, and the backend
     * keeps running.
     */
    override suspend fun initiateRestoringDefaultSettingsAndRestart() {
      defaultsRestoreRequested = true
      restartRequests.add("restart with default settings")
    }
  }

  fun describe(): List<String> = listOf(
    "Backend settings page: " + (page?.let { "${it.name} (${it.id}): ${it.option}=${it.stored}" + if (it.shown != it.stored) " (edited: ${it.shown})" else "" } ?: "none"),
    "Backend settings events: " + settingsEvents.joinToString().ifEmpty { "none" },
    "Backend language and region: " + (protocol.settingsModel.backendLocaleAndRegion.value?.let { "${it.localeTag}, ${it.regionName}" } ?: "none") +
    "; the frontend's: " + (protocol.settingsModel.frontendLocaleAndRegion.value?.let { "${it.localeTag}, ${it.regionName}" } ?: "none"),
    "Backend new UI: " + (protocol.syncedSettingsModel.isNewUiEnabledOnBackend.valueOrNull?.let { if (it) "on" else "off" } ?: "unknown") +
    "; frontend's UI scale: ${protocol.syncedSettingsModel.ideScaleOnBackend.valueOrNull ?: "unknown"}; data sharing: ${dataSharing ?: "unknown"}",
    "Backend restart requests: " + restartRequests.joinToString().ifEmpty { "none" },
    "Backend file transfers: " + transfers.joinToString().ifEmpty { "none" },
  )
}
