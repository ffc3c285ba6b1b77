/*
 * Deletes the settings file named in a request through the settings sync API, as a suspend block
 * run in a coroutine scope.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileEvent
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileBasedSettingsSyncServiceHandleRequestClosure7(
    private val fileBasedSettingsSyncApi: FileBasedSettingsSyncApi,
    private val request: SettingsFileEvent.Request
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only request.file is used, and the scope argument is ignored.
        fileBasedSettingsSyncApi.deleteSettingsFile(
            request.file
        )
    }
}
