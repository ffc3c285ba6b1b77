/*
 * Writes local bytes to the settings file named in a request through the settings sync API, as a
 * suspend block run in a coroutine scope.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncApi
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileEvent
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileBasedSettingsSyncServiceHandleRequestClosure5(
    private val fileBasedSettingsSyncApi: FileBasedSettingsSyncApi,
    private val request: SettingsFileEvent.Request,
    private val localContent: ByteArray,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The whole localContent array goes into one Blob, and the scope argument is not used.
        fileBasedSettingsSyncApi.writeSettingsFile(
            request.file,
            Blob(localContent)
        )
    }
}
