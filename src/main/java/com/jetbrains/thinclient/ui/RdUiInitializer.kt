/*
 * When a client project session initializes, obtains that project's UiContextManager instance so
 * the manager is in place when the session starts.
 */
package com.jetbrains.thinclient.ui

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.services.uiContext.UiContextManager

class RdUiInitializer : ClientSessionListener {
  override fun projectSessionInitialized(
    lifetime: Lifetime,
    session: ClientProjectSession,
  ) {
    // The returned instance is discarded; only the lookup matters here.
    UiContextManager.getInstance(session.project)
  }
}
