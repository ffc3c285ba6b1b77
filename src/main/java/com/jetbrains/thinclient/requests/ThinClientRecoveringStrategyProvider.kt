/*
 * Creates a new TrustBackendRecoveringStrategy bound to the given client session on every call.
 */
package com.jetbrains.thinclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.requests.recovering.RecoveringStrategy
import com.jetbrains.rdclient.requests.recovering.RecoveringStrategyProvider

internal class ThinClientRecoveringStrategyProvider : RecoveringStrategyProvider {
  override fun createRecoveringStrategy(session: ClientAppSession): RecoveringStrategy {
    return TrustBackendRecoveringStrategy(session)
  }
}
