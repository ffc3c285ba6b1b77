/*
 * Handles a reported built-in server port change by asking the synchronizer whether the client and
 * host run on the same instance. If they do, it logs a warning and returns, since no forwarding is
 * needed. Otherwise it throws, and the message reports the attempt count the closure was created
 * with.
 */
package com.jetbrains.thinclient.unattendedHost.builtinServer

import com.jetbrains.codeWithMe.model.BuiltInServerPortChange

import kotlinx.coroutines.CoroutineScope

internal class ThinClientBuiltInServerPortSynchronizerInitBuiltInSeverPortForwardingClosure1x1x1x1x1x3(
  private val synchronizer: ThinClientBuiltInServerPortSynchronizer,
  private val portChanged: BuiltInServerPortChange,
  private val attempt: Int,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val hostPortCheckGuid = portChanged.hostPortCheckGuid
    val port = portChanged.port

    // The GUID and port are passed on as given, even when null. isSameInstance returns false when
    // either is null, which leads to the exception below.
    val isSameInstance = synchronizer.isSameInstance(hostPortCheckGuid, port)
    if (isSameInstance) {
      ThinClientBuiltInServerPortSynchronizer.logger.warn("A client and a host are running on the same instance. Port forwarding is not required.")
      return
    }

    throw IllegalStateException("Failed to bind custom port for host built-in server after $attempt attempts.")
  }
}
