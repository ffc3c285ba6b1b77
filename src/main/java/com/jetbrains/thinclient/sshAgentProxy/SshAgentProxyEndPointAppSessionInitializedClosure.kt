package com.jetbrains.thinclient.sshAgentProxy

import com.jetbrains.codeWithMe.model.SshAgentProxyModel

/**
 * Keeps the session's model in step with the setting, so the backend knows whether to forward.
 */
internal class SshAgentProxyEndPointAppSessionInitializedClosure(private val model: SshAgentProxyModel) : SshAgentForwardingSettingsListener {
  override fun forwardingEnabledChanged(enabled: Boolean) {
    // Called on each change or load, so the model holds the setting's latest value.
    model.enabled.set(enabled)
  }
}
