/*
 * Takes a settings backup, runs the initial settings sync with progress, shows a notification with
 * the backup path if there is one, and then starts collecting settings file events. The steps run
 * in that fixed order in one suspend block, and each waits for the one before it. The snapshots
 * list feeds both the initial sync and the file list used for event collection.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel

internal class FrontendFileBasedSettingsSyncServiceCreateSettingsBackupAndProceedWithSyncClosure(
    private val backupAction: suspend () -> String?,
    private val service: FrontendFileBasedSettingsSyncService,
    private val project: Project,
    private val fileBasedSettingsSyncApi: FileBasedSettingsSyncApi,
    private val snapshotsAndStrategies: List<FrontendFileBasedSettingsSyncService.SnapshotAndStrategy>,
    private val syncResolutionForConflicts: InitialSyncStrategy,
    private val backupNotificationTitle: String,
    private val settingsFileEvents: ReceiveChannel<SettingsFileEvent>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The backup runs before performInitialSyncWithProgress, so it is taken before the initial
        // sync starts; a null result means no backup path and no notification.
        val backupPath = backupAction()
        service.performInitialSyncWithProgress(project, fileBasedSettingsSyncApi, snapshotsAndStrategies, syncResolutionForConflicts)
        if (backupPath != null) {
            // The notification uses the backup path as its content, the "Settings Conflicts"
            // group, and the information type.
            val notification = Notification(
                "Settings Conflicts",
                backupNotificationTitle,
                backupPath,
                NotificationType.INFORMATION
            )
            Notifications.Bus.notify(notification)
        }

        // Only the files of the given snapshots are watched; an empty snapshot list passes an
        // empty file list.
        val files = snapshotsAndStrategies.map { it.snapshot.file }
        // Event collection starts only after the initial sync has returned and any notification
        // has been sent.
        service.collectEvents(fileBasedSettingsSyncApi, settingsFileEvents, files)
    }

}
