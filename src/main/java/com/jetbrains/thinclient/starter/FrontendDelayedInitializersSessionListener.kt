/*
 * On app session initialization, logs a debug line and tells the split-mode token refresher that
 * the session is ready.
 */
package com.jetbrains.thinclient.starter

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.connection.ClientSessionListener

class FrontendDelayedInitializersSessionListener : ClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    Logger.getInstance(SplitModeTokenRefresher::class.java).debug("appSessionInitialized")
    // getServiceIfCreated returns null when the refresher was never created, so this listener only
    // notifies it and never creates it.
    application.getServiceIfCreated(SplitModeTokenRefresher::class.java)?.notifyAppSessionInitialized()
  }
}
