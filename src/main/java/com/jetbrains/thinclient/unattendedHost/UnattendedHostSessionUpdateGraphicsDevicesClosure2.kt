/*
 * A suspend function object that, when invoked in any scope, sets the session's graphicsDevices to
 * the list captured at construction; the scope itself is not used.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteGraphicsDeviceModel
import kotlinx.coroutines.CoroutineScope

internal class UnattendedHostSessionUpdateGraphicsDevicesClosure2(
  private val session: RemoteControlSession,
  private val devicesModel: List<RemoteGraphicsDeviceModel>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    session.graphicsDevices.set(devicesModel)
  }
}
