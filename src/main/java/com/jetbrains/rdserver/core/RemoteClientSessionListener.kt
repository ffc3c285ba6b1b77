package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Told, on the host, when the session of a connected client has started, with a lifetime that ends
 * with the session, and just before the session ends.
 */
interface RemoteClientSessionListener {
  /**
   * Both methods do nothing by default, so a listener overrides only the one it needs.
   */
  fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {}

  fun beforeAppSessionDestroyed(session: ClientAppSession) {}

  companion object {
    /**
     * Exposes TOPIC to Java as a static field.
     */
    @JvmField
    val TOPIC: Topic<RemoteClientSessionListener> = Topic(RemoteClientSessionListener::class.java)
  }
}
