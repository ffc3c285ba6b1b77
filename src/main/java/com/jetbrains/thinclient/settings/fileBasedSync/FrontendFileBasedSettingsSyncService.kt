/*
 * Keeps settings files in sync between the local config directory and a backend through
 * FileBasedSettingsSyncApi. startSettingsSync launches work in a child scope that fetches the
 * backend's event channel and its list of file hashes. It compares each entry against the local
 * file to pick an InitialSyncStrategy. With no conflicts, the initial sync runs at once; otherwise
 * a warning notification waits for the user to apply local or remote settings, and can show a
 * diff. After the initial sync, collectEvents consumes the channel for the life of the scope,
 * answering backend requests with local content and applying backend updates locally. All local
 * reads, writes and deletes go through the application state store's stream provider, and written
 * or deleted files trigger listener calls and component reloads.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

import com.intellij.configurationStore.ComponentStoreImpl
import com.intellij.configurationStore.reloadComponents
import com.intellij.diff.DiffContentFactoryEx
import com.intellij.diff.DiffDialogHints
import com.intellij.diff.DiffManager
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.ide.highlighter.XmlFileType
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.impl.stores.stateStore
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.ArrayUtil
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FILE_BASED_SETTINGS_SYNC_BLACKLIST
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncConflictsCollector
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncGeneralCollector
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.HashHelper
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SecurityHelper
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileBlob
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileEvent
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileListener
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import fleet.rpc.client.durable
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Declared without a level, so it is an application-level light service; getInstance resolves it
 * from the application container.
 */
@Service
class FrontendFileBasedSettingsSyncService(private val parentScope: CoroutineScope) {
  companion object {
    private val LOG = logger<FrontendFileBasedSettingsSyncService>()

    @JvmStatic
    fun getInstance() = service<FrontendFileBasedSettingsSyncService>()
  }

  /**
   * Scope of the running sync; each startSettingsSync call replaces it, and cancelling it stops
   * event collection and any jobs launched from notification actions.
   */
  private var currentScope: CoroutineScope? = null

  /**
   * Pairs a file's snapshot with the strategy chosen for it when the sync started; conflict
   * handling later narrows what MANUAL_CONFLICT_RESOLUTION means.
   */
  private data class SnapshotAndStrategy(val snapshot: SettingsFileSnapshot, val strategy: InitialSyncStrategy)

  /**
   * Cancels any previous run first, so only one collector reads backend events at a time; launch
   * only schedules work, so assigning currentScope after the call does not race with it.
   */
  fun startSettingsSync() {
    currentScope?.cancel()
    val scope = parentScope.childScope("File-Based Settings Sync")
    loadSnapshotsAndCheckForConflicts(scope)
    currentScope = scope
  }

  /**
   * Runs the whole start-up path as one coroutine in the given scope; every remote call is wrapped
   * in durable.
   */
  private fun loadSnapshotsAndCheckForConflicts(coroutineScope: CoroutineScope) {
    coroutineScope.launch {
      val fileBasedSettingsSyncApi = FileBasedSettingsSyncApi.getInstance()
      // The event channel is fetched before anything else but is only read in collectEvents, once
      // the initial sync has finished.
      val settingsFileEvents = durable { fileBasedSettingsSyncApi.getSettingsFileEvents() }
      val hasInitialSyncCompletedBefore = durable { fileBasedSettingsSyncApi.hasInitialSyncCompletedBefore() }
      // The provider choice depends on whether the backend reports an earlier completed initial
      // sync, so the same hash pair can map to different strategies on a first run.
      val initialSyncStrategyProvider = if (hasInitialSyncCompletedBefore) {
        CommonInitialSyncStrategyProvider
      } else {
        FirstInitialSyncStrategyProvider
      }

      val settingsFileList = durable { fileBasedSettingsSyncApi.getSettingsFileList() }
      val snapshotsWithConflicts = mutableListOf<SettingsFileSnapshot>()
      // Only files in the backend's list are considered; a local file absent from that list gets
      // no strategy here.
      val snapshotsAndStrategies = settingsFileList.map { fileHash ->
        val localContent = readSettingsFile(fileHash.file)
        val localHash = HashHelper.calculateSettingsFileHash(localContent)
        val snapshot = SettingsFileSnapshot(fileHash.file, localContent)
        // The strategy comes only from the local hash and the backend's hash; for an unreadable or
        // missing local file the local hash is taken over empty content.
        val strategy = initialSyncStrategyProvider.getStrategy(localHash, fileHash.hash)
        if (strategy == InitialSyncStrategy.MANUAL_CONFLICT_RESOLUTION) {
          snapshotsWithConflicts.add(snapshot)
        }
        SnapshotAndStrategy(snapshot, strategy)
      }

      // With no manual conflicts, no remote content has been fetched yet; performInitialSync
      // fetches what it needs in one batch.
      if (snapshotsWithConflicts.isEmpty()) {
        LOG.debug { "There are no conflicts between local and remote settings files that require manual resolution, proceeding with sync" }
        proceedWithSync(coroutineScope, fileBasedSettingsSyncApi, snapshotsAndStrategies, settingsFileEvents, hasInitialSyncCompletedBefore)
        return@launch
      }

      LOG.debug { "There are conflicts between local and remote settings files that require manual resolution, showing notification" }
      // Remote content is fetched up front only for conflicting files, since the diff view needs
      // it.
      val blobsForRemoteSettingsFilesWithConflicts = durable {
        fileBasedSettingsSyncApi.getSettingsFileBlobs(snapshotsWithConflicts.map { it.file })
      }
      // The pairing relies on the blobs coming back in request order; zip stops at the shorter
      // list, leaving any unmatched snapshot's remoteContent null.
      snapshotsWithConflicts.zip(blobsForRemoteSettingsFilesWithConflicts).forEach { (snapshot, blob) ->
        snapshot.remoteContent = blob.bytes
      }

      // Base paths are only used as labels in the diff titles.
      val localBasePath = PathManager.getOriginalConfigDir().resolve("options").toString()
      val remoteBasePath = durable { fileBasedSettingsSyncApi.getRemoteBasePath() }

      val notification = Notification(
        "Settings Conflicts",
        PlatformFrontendSplitBundle.message("notification.file.based.settings.sync.conflict.title"),
        PlatformFrontendSplitBundle.message("notification.file.based.settings.sync.conflict.content"),
        NotificationType.WARNING
      )
      // Expiring actions close the notification when clicked, so only one of the two apply choices
      // can be taken.
      notification.addAction(NotificationAction.createExpiring(
        PlatformFrontendSplitBundle.message("notification.file.based.settings.sync.conflict.action.apply.local"),
        "com.jetbrains.thinclient.settings.fileBasedSync.FrontendFileBasedSettingsSyncService.ApplyLocalSettings"
      ) { event, _ ->
        LOG.debug { "Apply local settings on backend" }
        // Applying local settings overwrites backend files, so the backup is requested on the
        // backend.
        createSettingsBackupAndProceedWithSync(
          coroutineScope,
          event.project,
          fileBasedSettingsSyncApi,
          snapshotsAndStrategies,
          InitialSyncStrategy.COPY_TO_BACKEND,
          settingsFileEvents,
          PlatformFrontendSplitBundle.message("notification.file.based.settings.sync.backup.title.backend"),
          { fileBasedSettingsSyncApi.createSettingsBackup() }
        )
        // Logged as soon as the sync job is launched, not when it completes.
        FileBasedSettingsSyncConflictsCollector.logLocalSettingsApplied()
      })
      notification.addAction(NotificationAction.createExpiring(
        PlatformFrontendSplitBundle.message("notification.file.based.settings.sync.conflict.action.apply.remote"),
        "com.jetbrains.thinclient.settings.fileBasedSync.FrontendFileBasedSettingsSyncService.ApplyRemoteSettings"
      ) { event, _ ->
        LOG.debug { "Apply remote settings on frontend" }
        // Applying remote settings overwrites local files, so the backup is made on the frontend.
        createSettingsBackupAndProceedWithSync(
          coroutineScope,
          event.project,
          fileBasedSettingsSyncApi,
          snapshotsAndStrategies,
          InitialSyncStrategy.COPY_TO_FRONTEND,
          settingsFileEvents,
          PlatformFrontendSplitBundle.message("notification.file.based.settings.sync.backup.title.frontend"),
          { SettingsFileBackupService.backupSettingsFrontend() }
        )
        FileBasedSettingsSyncConflictsCollector.logRemoteSettingsApplied()
      })
      // Created with create rather than createExpiring, so the diff can be opened repeatedly
      // without dismissing the choice.
      notification.addAction(NotificationAction.create(
        PlatformFrontendSplitBundle.message("notification.file.based.settings.sync.conflict.action.show.diff"),
        "com.jetbrains.thinclient.settings.fileBasedSync.FrontendFileBasedSettingsSyncService.ShowDiff"
      ) { event, _ ->
        showDiff(event.project, snapshotsAndStrategies.filter { it.strategy == InitialSyncStrategy.MANUAL_CONFLICT_RESOLUTION }.map { it.snapshot }, localBasePath, remoteBasePath)
        FileBasedSettingsSyncConflictsCollector.logDiffShown()
      })
      Notifications.Bus.notify(notification)
      FileBasedSettingsSyncConflictsCollector.logNotificationShown()
    }
  }

  /**
   * Runs the backup, reports its location, then performs the initial sync with the user's choice
   * for conflicts and starts event collection.
   */
  private fun createSettingsBackupAndProceedWithSync(
    coroutineScope: CoroutineScope,
    project: Project?,
    fileBasedSettingsSyncApi: FileBasedSettingsSyncApi,
    snapshotsAndStrategies: List<SnapshotAndStrategy>,
    syncResolutionForConflicts: InitialSyncStrategy,
    settingsFileEvents: ReceiveChannel<SettingsFileEvent>,
    backupNotificationTitle: @NlsContexts.NotificationTitle String,
    backupAction: suspend () -> String?,
  ) {
    coroutineScope.launch {
      // The action returns the backup path, or null when no backup was made; the sync goes ahead
      // either way.
      val backendSettingsPath = backupAction()
      if (backendSettingsPath != null) {
        Notification(
          Notifications.SYSTEM_MESSAGES_GROUP_ID,
          backupNotificationTitle,
          PlatformFrontendSplitBundle.message("notification.file.based.settings.sync.backup.content", backendSettingsPath),
          NotificationType.INFORMATION
        ).notify(null)
      } else {
        LOG.warn("Failed to create backup of current settings")
      }

      // Unlike proceedWithSync, the file list is always passed to collectEvents here, whatever the
      // backend reported about earlier syncs.
      performInitialSyncWithProgress(project, fileBasedSettingsSyncApi, snapshotsAndStrategies, syncResolutionForConflicts)
      // Requests for files outside this initial list are logged as not included in the first
      // initial sync.
      collectEvents(fileBasedSettingsSyncApi, settingsFileEvents, snapshotsAndStrategies.map { it.snapshot.file })
    }
  }

  /**
   * Builds one diff request per conflicting file and shows them as a chain in a single diff
   * window.
   */
  private fun showDiff(project: Project?, snapshots: List<SettingsFileSnapshot>, localBasePath: String, remoteBasePath: String) {
    LOG.debug { "Show diff for settings files: ${snapshots.joinToString { it.file }}" }
    val diffContentFactory = DiffContentFactoryEx.getInstanceEx()
    val requests = snapshots.mapNotNull { snapshot ->
      val remoteContent = snapshot.remoteContent
      // A snapshot missing remote content is skipped and logged, so the chain may hold fewer
      // entries than the snapshots given.
      if (remoteContent == null) {
        LOG.error("Remote content hasn't been requested for conflicting settings file: ${snapshot.file}")
        return@mapNotNull null
      }

      // Both sides use the XML file type so the diff is highlighted; the file name is passed as
      // the document name.
      val local = diffContentFactory.createDocumentFromBytes(project, snapshot.localContent, XmlFileType.INSTANCE, snapshot.file)
      val remote = diffContentFactory.createDocumentFromBytes(project, remoteContent, XmlFileType.INSTANCE, snapshot.file)
      SimpleDiffRequest(
        snapshot.file, local, remote,
        PlatformFrontendSplitBundle.message("diff.file.based.settings.sync.title.local", localBasePath, snapshot.file),
        PlatformFrontendSplitBundle.message("diff.file.based.settings.sync.title.remote", remoteBasePath, snapshot.file),
      )
    }
    val requestChain = SimpleDiffRequestChain(requests)
    DiffManager.getInstance().showDiff(project, requestChain, DiffDialogHints.DEFAULT)
  }

  /**
   * Runs the initial sync without a progress indicator, then collects events.
   */
  private fun proceedWithSync(
    coroutineScope: CoroutineScope,
    fileBasedSettingsSyncApi: FileBasedSettingsSyncApi,
    snapshotsAndStrategies: List<SnapshotAndStrategy>,
    settingsFileEvents: ReceiveChannel<SettingsFileEvent>,
    hasInitialSyncCompletedBefore: Boolean
  ) {
    coroutineScope.launch {
      performInitialSync(fileBasedSettingsSyncApi, snapshotsAndStrategies)
      // Only on a first-ever sync is the file list kept, so later requests can be checked against
      // it; otherwise null turns that check off.
      val settingsFilesIncludedInFirstInitialSync = if (hasInitialSyncCompletedBefore) {
        null
      } else {
        snapshotsAndStrategies.map { it.snapshot.file }
      }
      collectEvents(fileBasedSettingsSyncApi, settingsFileEvents, settingsFilesIncludedInFirstInitialSync)
    }
  }

  /**
   * event.project can be null, in which case the sync runs without a background progress
   * indicator.
   */
  private suspend fun performInitialSyncWithProgress(project: Project?, fileBasedSettingsSyncApi: FileBasedSettingsSyncApi, snapshotsAndStrategies: List<SnapshotAndStrategy>, syncResolutionForConflicts: InitialSyncStrategy) {
    if (project != null) {
      withBackgroundProgress(project, PlatformFrontendSplitBundle.message("progress.file.based.settings.sync.title"), false) {
        performInitialSync(fileBasedSettingsSyncApi, snapshotsAndStrategies, syncResolutionForConflicts)
      }
    } else {
      performInitialSync(fileBasedSettingsSyncApi, snapshotsAndStrategies, syncResolutionForConflicts)
    }
  }

  /**
   * Under the default NOT_REQUIRED, a MANUAL_CONFLICT_RESOLUTION entry matches no copy branch and
   * reaches the error log; proceedWithSync only uses the default when no such entries exist.
   */
  private suspend fun performInitialSync(fileBasedSettingsSyncApi: FileBasedSettingsSyncApi, snapshotsAndStrategies: List<SnapshotAndStrategy>, syncResolutionForConflicts: InitialSyncStrategy = InitialSyncStrategy.NOT_REQUIRED) {
    LOG.debug { "Perform initial sync" }

    val settingsFilesToReadFromBackend = mutableListOf<String>()
    val settingsFilesToUpdateOnBackend = mutableListOf<SettingsFileBlob>()
    for ((snapshot, strategy) in snapshotsAndStrategies) {
      // && binds tighter than ||, so this reads as COPY_TO_BACKEND, or a conflict the user
      // resolved with COPY_TO_BACKEND.
      if (strategy == InitialSyncStrategy.COPY_TO_BACKEND || strategy == InitialSyncStrategy.MANUAL_CONFLICT_RESOLUTION && syncResolutionForConflicts == InitialSyncStrategy.COPY_TO_BACKEND) {
        LOG.debug { "Copy settings file to backend: ${snapshot.file} ${snapshot.localContent.size} bytes" }
        // copy local file to backend
        settingsFilesToUpdateOnBackend.add(SettingsFileBlob(snapshot.file, Blob(snapshot.localContent)))
      } else if (strategy == InitialSyncStrategy.COPY_TO_FRONTEND || strategy == InitialSyncStrategy.MANUAL_CONFLICT_RESOLUTION && syncResolutionForConflicts == InitialSyncStrategy.COPY_TO_FRONTEND) {
        // Conflicting files already carry remote content and are written directly; other files are
        // collected for one batch fetch.
        val remoteContent = snapshot.remoteContent
        if (remoteContent != null) {
          LOG.debug { "Copy settings file to frontend: ${snapshot.file} ${remoteContent.size} bytes" }
          writeSettingsFile(snapshot.file, remoteContent)
        } else {
          // Files queued here are fetched together after the loop rather than one request per
          // file.
          settingsFilesToReadFromBackend.add(snapshot.file)
        }
      } else if (strategy == InitialSyncStrategy.DELETE_ON_BACKEND) {
        LOG.debug { "Delete settings file on backend: ${snapshot.file}" }
        // An empty blob marks the file for deletion on the backend.
        settingsFilesToUpdateOnBackend.add(SettingsFileBlob(snapshot.file, Blob(ArrayUtil.EMPTY_BYTE_ARRAY)))
      } else if (strategy == InitialSyncStrategy.NOT_REQUIRED) {
        LOG.debug { "Not copying settings file since contents are already equal: ${snapshot.file}" }
      } else {
        LOG.error("Not copying settings file since sync resolution for conflicts isn't provided: ${snapshot.file}")
      }
    }
    // Called even when the list is empty; the zip relies on blobs returned in request order.
    val blobsToWriteOnFrontend = durable { fileBasedSettingsSyncApi.getSettingsFileBlobs(settingsFilesToReadFromBackend) }
    settingsFilesToReadFromBackend.zip(blobsToWriteOnFrontend).forEach { (file, blob) ->
      LOG.debug { "Copy settings file to frontend: $file ${blob.bytes.size} bytes" }
      writeSettingsFile(file, blob.bytes)
    }
    // Backend updates are sent only after frontend writes are done, and finishInitialSync is
    // called last.
    durable { fileBasedSettingsSyncApi.updateSettingsFilesOnBackend(settingsFilesToUpdateOnBackend) }
    durable { fileBasedSettingsSyncApi.finishInitialSync() }
  }

  /**
   * Suspends for as long as the channel yields events or until the scope is cancelled; events are
   * handled one at a time in arrival order.
   */
  private suspend fun collectEvents(fileBasedSettingsSyncApi: FileBasedSettingsSyncApi, settingsFileEvents: ReceiveChannel<SettingsFileEvent>, settingsFilesIncludedInFirstInitialSync: List<String>?) {
    LOG.debug { "Collect settings file events" }
    settingsFileEvents.receiveAsFlow().collect { event ->
      when (event) {
        is SettingsFileEvent.Request -> handleRequest(fileBasedSettingsSyncApi, event, settingsFilesIncludedInFirstInitialSync)
        is SettingsFileEvent.Update -> handleUpdate(event)
      }
    }
  }

  /**
   * Answers a backend request by comparing hashes: equal means nothing to do; non-empty local
   * content is copied to the backend; empty content, which also covers a missing file or one that
   * fails validation, deletes the backend copy.
   */
  private suspend fun handleRequest(fileBasedSettingsSyncApi: FileBasedSettingsSyncApi, request: SettingsFileEvent.Request, settingsFilesIncludedInFirstInitialSync: List<String>?) {
    LOG.debug { "Handle settings file request: ${request.file}" }
    val local = readSettingsFile(request.file)
    val localHash = HashHelper.calculateSettingsFileHash(local)
    if (localHash == request.hash) {
      LOG.debug { "Not syncing settings file since local and remote hashes are equal: ${request.file}" }
    } else if (local.isNotEmpty()) {
      LOG.debug { "Copy settings file to backend: ${request.file} ${local.size} bytes" }
      durable { fileBasedSettingsSyncApi.copyToBackend(request, local) }
      logSettingsFileNotIncludedIfNeeded(settingsFilesIncludedInFirstInitialSync, request.file)
    } else {
      LOG.debug { "Delete settings file on backend: ${request.file}" }
      durable { fileBasedSettingsSyncApi.deleteOnBackend(request) }
      logSettingsFileNotIncludedIfNeeded(settingsFilesIncludedInFirstInitialSync, request.file)
    }
  }

  /**
   * Only applies when a first-ever sync recorded its file list; a requested file outside that list
   * is logged and counted.
   */
  private fun logSettingsFileNotIncludedIfNeeded(settingsFilesIncludedInFirstInitialSync: List<String>?, file: String) {
    if (settingsFilesIncludedInFirstInitialSync != null && !settingsFilesIncludedInFirstInitialSync.contains(file)) {
      LOG.warn("Different sync strategy could have been used if settings file was included in first initial sync: $file")
      FileBasedSettingsSyncGeneralCollector.logSettingsFileNotIncludedInFirstInitialSync()
    }
  }

  /**
   * Blacklisted files are ignored for backend updates only; handleRequest does not check the
   * blacklist.
   */
  private suspend fun handleUpdate(update: SettingsFileEvent.Update) {
    LOG.debug { "Handle settings file update: ${update.file}" }
    if (FILE_BASED_SETTINGS_SYNC_BLACKLIST.contains(update.file)) return
    when (update) {
      is SettingsFileEvent.Update.Written -> {
        val content = update.blob.bytes
        LOG.debug { "Write backend changes to settings file: ${update.file} ${content.size} bytes" }
        writeSettingsFile(update.file, content)
      }
      is SettingsFileEvent.Update.Deleted -> {
        LOG.debug { "Delete settings file as on backend: ${update.file}" }
        deleteSettingsFile(update.file)
      }
    }
  }

  /**
   * A path that fails validation reads as empty, the same as a missing file, so callers cannot
   * tell the two apart.
   */
  private fun readSettingsFile(file: String): ByteArray {
    if (!SecurityHelper.validateSettingsFile(file)) {
      return ArrayUtil.EMPTY_BYTE_ARRAY
    }

    // The stream provider hands content to a callback, so the result is captured in a local var; a
    // null stream also yields empty content.
    var content: ByteArray? = null
    application.stateStore
      .storageManager
      .streamProvider
      .read(file) { input -> content = input?.readAllBytes() }
    return content ?: ArrayUtil.EMPTY_BYTE_ARRAY
  }

  private suspend fun writeSettingsFile(file: String, content: ByteArray) {
    // Invalid paths are dropped silently, with no log entry.
    if (!SecurityHelper.validateSettingsFile(file)) return

    try {
      application.stateStore
        .storageManager
        .streamProvider
        .write(file, content)
      // Listeners are notified first, then components backed by the file are reloaded so in-memory
      // state matches the new content.
      application.messageBus.syncPublisher(SettingsFileListener.SETTINGS_FILE_TOPIC).settingsFileWritten(file)
      (application.stateStore as? ComponentStoreImpl)?.let { reloadComponents(it, listOf(file), emptyList()) }
    }
    catch (e: Throwable) {
      // Control-flow exceptions such as cancellation are rethrown; any other failure is logged, so
      // one bad file does not stop event collection.
      rethrowControlFlowException(e)
      LOG.error("Failed to write settings file and reload component: $file", e)
    }
  }

  /**
   * Mirrors writeSettingsFile: deletes through the stream provider, notifies listeners, then
   * reloads components, passing the file as removed.
   */
  private suspend fun deleteSettingsFile(file: String) {
    if (!SecurityHelper.validateSettingsFile(file)) return

    try {
      application.stateStore
        .storageManager
        .streamProvider
        .delete(file)
      application.messageBus.syncPublisher(SettingsFileListener.SETTINGS_FILE_TOPIC).settingsFileDeleted(file)
      (application.stateStore as? ComponentStoreImpl)?.let { reloadComponents(it, emptyList(), listOf(file)) }
    }
    catch (e: Throwable) {
      // Same rule as in writeSettingsFile: only control-flow exceptions propagate, and other
      // failures are logged per file.
      rethrowControlFlowException(e)
      LOG.error("Failed to delete settings file and reload component: $file", e)
    }
  }
}
