/*
 * Application service that builds a RecoveringStrategy for a given client session; instance
 * resolves the registered implementation.
 */
package com.jetbrains.rdclient.requests.recovering

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service

interface RecoveringStrategyProvider {
  companion object {
    val instance: RecoveringStrategyProvider get() = service()
  }

  fun createRecoveringStrategy(session: ClientAppSession): RecoveringStrategy
}
