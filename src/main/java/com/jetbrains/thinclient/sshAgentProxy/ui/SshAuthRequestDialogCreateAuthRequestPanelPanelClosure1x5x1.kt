/*
 * Wraps the accessType property of one AuthDialogState object as a bound mutable property
 * reference. Reading and writing go through get and set, which cast the held receiver to
 * AuthDialogState.
 */
package com.jetbrains.thinclient.sshAgentProxy.ui

import com.jetbrains.thinclient.sshAgentProxy.ProvideAccessType
import com.jetbrains.thinclient.sshAgentProxy.state.AuthDialogState
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SshAuthRequestDialogCreateAuthRequestPanelPanelClosure1x5x1(receiver: Any?) : MutablePropertyReference0Impl(
  receiver,
  AuthDialogState::class.java,
  "accessType",
  "getAccessType()Lcom/jetbrains/thinclient/sshAgentProxy/ProvideAccessType;",
  0,
) {
  override fun get(): Any? {
    return (receiver as AuthDialogState).accessType
  }

  /**
   * A value that is not a ProvideAccessType, null included, fails the cast and throws, so the
   * property is left unchanged.
   */
  override fun set(value: Any?) {
    (receiver as AuthDialogState).accessType = value as ProvideAccessType
  }
}
