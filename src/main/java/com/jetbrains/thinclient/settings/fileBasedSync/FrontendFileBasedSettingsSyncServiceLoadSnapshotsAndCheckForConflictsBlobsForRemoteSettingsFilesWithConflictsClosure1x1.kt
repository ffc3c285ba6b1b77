/*
 * Reads the remote content of the files behind the conflicting snapshots with one batched call to
 * the settings sync API.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileBasedSettingsSyncServiceLoadSnapshotsAndCheckForConflictsBlobsForRemoteSettingsFilesWithConflictsClosure1x1(
    private val fileBasedSettingsSyncApi: FileBasedSettingsSyncApi,
    private val snapshotsWithConflicts: List<SettingsFileSnapshot>,
) : suspend CoroutineScope.() -> List<Blob> {
    override suspend fun invoke(scope: CoroutineScope): List<Blob> {
        // All files go in a single call, and the blobs list is returned as readSettingsFiles gives
        // it; an empty snapshot list still makes the call with an empty list.
        return fileBasedSettingsSyncApi.readSettingsFiles(
            snapshotsWithConflicts.map {
                it.file
            }
        )
    }
}
