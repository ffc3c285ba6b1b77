/*
 * Wraps the forwardingType property of one ConnectionParams object as a bound mutable property
 * reference. Reading and writing go through get and set, which cast the held receiver to
 * ConnectionParams.
 */
package com.jetbrains.thinclient.sshAgentProxy.ui

import com.jetbrains.thinclient.sshAgentProxy.ConnectionParams
import com.jetbrains.thinclient.sshAgentProxy.ForwardingType
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SshAuthRequestDialogCreateAuthRequestPanelPanelClosure1x4(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  ConnectionParams::class.java,
  "forwardingType",
  "getForwardingType()Lcom/jetbrains/thinclient/sshAgentProxy/ForwardingType;",
  0,
) {
  override fun get(): Any? {
    return (receiver as ConnectionParams).forwardingType
  }

  /**
   * A value that is not a ForwardingType, null included, fails the cast and throws, so the
   * property is left unchanged.
   */
  override fun set(value: Any?) {
    (receiver as ConnectionParams).forwardingType = value as ForwardingType
  }
}
