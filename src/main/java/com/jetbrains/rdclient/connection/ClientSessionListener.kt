package com.jetbrains.rdclient.connection

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Told when a connection to a backend has created its application session, and when a project of
 * that backend has opened with its project session; each lifetime ends with its session.
 */
interface ClientSessionListener {
  /**
   * Empty by default, so a listener overrides only the event it cares about.
   */
  fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {}

  fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {}

  companion object {
    /**
     * The topic's default level is used, with no app-level annotation.
     */
    @JvmField
    val TOPIC: Topic<ClientSessionListener> = Topic(ClientSessionListener::class.java)
  }
}
