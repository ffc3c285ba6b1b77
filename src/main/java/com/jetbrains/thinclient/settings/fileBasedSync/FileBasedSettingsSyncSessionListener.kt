/*
 * Starts file-based settings sync when an app session initializes, but only in the controller
 * frontend process and only with the registry flag enabled.
 */
package com.jetbrains.thinclient.settings.fileBasedSync

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.connection.ClientSessionListener

class FileBasedSettingsSyncSessionListener : ClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    // Both conditions are checked on every session init, and if either is false, sync does not
    // start.
    if (FrontendProcessInfo.isController() && Registry.`is`("rdct.settings.enable.file.based.sync")) {
      FrontendFileBasedSettingsSyncService.getInstance().startSettingsSync()
    }
  }
}
