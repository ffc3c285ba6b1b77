/*
 * Two answers to an SSH agent forwarding request; toString returns the localized caption, so
 * components rendering values by toString show that text.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.jetbrains.thinclient.PlatformFrontendSplitBundle

enum class ProvideAccessType(private val caption: String) {
  AllowForThisRequest(PlatformFrontendSplitBundle.message("ssh.agent.forwarding.request.type.allow.for.this.request")),
  AllowForSession(PlatformFrontendSplitBundle.message("ssh.agent.forwarding.request.type.allow.for.session"));

  override fun toString(): String {
    return caption
  }
}
