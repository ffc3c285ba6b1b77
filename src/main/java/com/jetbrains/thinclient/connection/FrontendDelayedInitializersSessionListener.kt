/*
 * For each app session, watches the editorsOpened property of the startup sequence and completes
 * the editor deferred on the first true value.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.startupSequenceModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener

class FrontendDelayedInitializersSessionListener : ClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    session.protocol.startupSequenceModel.editorsOpened.adviseUntil(lifetime) { editorsOpened ->
      if (editorsOpened) {
        FrontendDelayedInitializers.getInstance().editorInit()
      }
      // Returning true ends the subscription, while false keeps it active until the session
      // lifetime ends.
      editorsOpened
    }
  }
}
