/*
 * Builds the SSH agent forwarding settings page. A checkbox is bound to the shared settings'
 * forwardingEnabled flag, so the bound configurable applies and resets it with the dialog. A
 * button clears the stored connection parameters for every server.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.sshAgentProxy.state.SshAgentForwardingSettings

class SshAgentForwardingConfigurable :
  BoundSearchableConfigurable(PlatformFrontendSplitBundle.message("ssh.agent.forwarding.settings.title"), "ssh.agent.forwarding") {

  override fun createPanel(): DialogPanel {
    return panel {
      row {
        checkBox(PlatformFrontendSplitBundle.message("ssh.agent.forwarding.settings.enable.button.text"))
          .bindSelected(SshAgentForwardingSettings.getInstance()::forwardingEnabled)
      }
      row {
        // The action runs at click time, not on Apply, so cancelling the dialog doesn't undo it.
        button(PlatformFrontendSplitBundle.message("ssh.agent.forwarding.settings.clear.servers.button.text")) {
          SshAgentForwardingSettings.getInstance().clearAllConnectionParams()
        }
      }
    }
  }
}
