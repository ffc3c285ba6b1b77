package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.util.text.nullize

class ConnectionParams {
  var forwardingType: ForwardingType = ForwardingType.SpecifiedKey
  var filePath: String = ""
  internal var autodetectedKeyPath: String? = null

  /**
   * A non-blank filePath takes priority; otherwise autodetectedKeyPath is used, and with neither
   * set the getter throws.
   */
  internal val resolvedKeyPath: String
    get() {
      return filePath.nullize(true) ?: autodetectedKeyPath ?: error("Private key path is not defined")
    }

  /**
   * Leaves out autodetectedKeyPath.
   */
  override fun toString(): String {
    return "ConnectionParams(forwardingType=$forwardingType, filePath='$filePath')"
  }
}
