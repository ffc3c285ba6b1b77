package com.jetbrains.thinclient.sshAgentProxy

/**
 * Chooses how SSH forwarding authenticates; ConnectionParams defaults to SpecifiedKey.
 */
enum class ForwardingType {
  LocalAgent,
  SpecifiedKey
}
