/*
 * Registry listener that, after the value it is registered on changes, refreshes client OS
 * information for the one captured session through updateClientOsInfo.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.jetbrains.codeWithMe.model.RemoteControlSession

class UnattendedHostSessionViewSessionClosure3 internal constructor(private val receiver: UnattendedHostSession, private val session: RemoteControlSession) : RegistryValueListener {
  override fun afterValueChanged(value: RegistryValue) = receiver.updateClientOsInfo(session)
}
