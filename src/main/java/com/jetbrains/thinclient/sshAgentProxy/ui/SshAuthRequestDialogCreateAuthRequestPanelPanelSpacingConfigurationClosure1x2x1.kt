package com.jetbrains.thinclient.sshAgentProxy.ui

import com.intellij.ui.dsl.builder.SpacingConfiguration

/**
 * Spacing of the requester's facts (pid, binary): their rows stand with no gap between them.
 */
internal class SshAuthRequestDialogCreateAuthRequestPanelPanelSpacingConfigurationClosure1x2x1 : SpacingConfiguration {
  /**
   * Only this gap is changed; every other spacing keeps the interface's default.
   */
  override val verticalComponentGap: Int = 0
}
