/*
 * Binds the frontend settings storage service to the backend settings model once a client session
 * is initialized. This happens at application level and at project level. Each binding runs on the
 * EDT inside the session lifetime's coroutine scope, and is undone through unbindFromModel when
 * that lifetime terminates.
 */
package com.jetbrains.thinclient.settings

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FrontendSettingsSessionListener : ClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    bindServiceWithModel(lifetime, session, application)
  }

  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    bindServiceWithModel(lifetime, session.appSession, session.project)
  }

  private fun bindServiceWithModel(lifetime: Lifetime, session: ClientAppSession, componentManager: ComponentManager) {
    lifetime.coroutineScope.launch(Dispatchers.EDT) {
      // The lifetime can end between launch and this coroutine starting. This check skips binding
      // a service and registering its unbind handler for a session that is already gone.
      if (lifetime.isNotAlive) return@launch

      val storageService = componentManager.service<FrontendSettingsStorageService>()
      storageService.bindWithModel(session.protocol.settingsModel)
      lifetime.onTermination {
        storageService.unbindFromModel()
      }
    }
  }
}
