// Stand-in for the remote API by which the client asks the backend to restore its default settings.
package com.jetbrains.rd.platform.codeWithMe.settings.defaults

import com.intellij.platform.rpc.RemoteApis

interface DefaultSettingsApi {
  /** Where the backend will keep its current settings when it restores the defaults. */
  suspend fun getNextBackupPath(): String

  suspend fun initiateRestoringDefaultSettingsAndRestart()

  companion object {
    suspend fun getInstance(): DefaultSettingsApi = RemoteApis.get(DefaultSettingsApi::class)
  }
}
