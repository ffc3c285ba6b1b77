/*
 * Lets code that expects a (Lifetime, RemoteControlSession) function reach the held receiver,
 * passing both arguments through unchanged.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.rd.util.lifetime.Lifetime

// Bound reference to UnattendedHostSession.viewSession
internal class UnattendedHostSessionClosure(private val receiver: UnattendedHostSession)
  : (Lifetime, RemoteControlSession) -> Unit {
  override fun invoke(p0: Lifetime, p1: RemoteControlSession) {
    receiver.viewSession(p0, p1)
  }
}
