package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.util.messages.Topic

/**
 * Told each time the "forward the SSH agent" setting is set or loaded, even to the same value.
 */
interface SshAgentForwardingSettingsListener {
  /**
   * The value can repeat the one already in effect, so handling it twice must do no harm.
   */
  fun forwardingEnabledChanged(enabled: Boolean)

  companion object {
    @JvmField
    val TOPIC: Topic<SshAgentForwardingSettingsListener> = Topic(SshAgentForwardingSettingsListener::class.java)
  }
}
