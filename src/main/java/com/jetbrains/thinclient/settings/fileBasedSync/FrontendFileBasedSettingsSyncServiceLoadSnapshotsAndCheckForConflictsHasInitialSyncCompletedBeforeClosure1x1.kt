/*
 * Asks the settings sync API whether an initial sync has completed before, and returns its answer
 * unchanged.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileBasedSettingsSyncServiceLoadSnapshotsAndCheckForConflictsHasInitialSyncCompletedBeforeClosure1x1(
    private val fileBasedSettingsSyncApi: FileBasedSettingsSyncApi,
) : suspend CoroutineScope.() -> Boolean {
    /**
     * The answer comes from the API alone, with no caching or fallback, and the scope is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = fileBasedSettingsSyncApi.hasInitialSyncCompletedBefore()
}
