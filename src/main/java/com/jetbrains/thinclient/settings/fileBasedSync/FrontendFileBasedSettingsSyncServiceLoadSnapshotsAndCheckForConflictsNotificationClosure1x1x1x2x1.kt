/*
 * Asks the settings sync API to create a settings backup, and returns the string it gives.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileBasedSettingsSyncServiceLoadSnapshotsAndCheckForConflictsNotificationClosure1x1x1x2x1(
    private val fileBasedSettingsSyncApi: FileBasedSettingsSyncApi
) : suspend CoroutineScope.() -> String {
    /**
     * This result type is non-null, unlike backupAction in the backup-and-sync block, which may
     * return null.
     */
    override suspend fun invoke(scope: CoroutineScope): String = fileBasedSettingsSyncApi.createSettingsBackup()
}
