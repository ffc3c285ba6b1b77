// Stand-in for the remote-development platform's SSH agent helpers: message numbers, a connection to an agent, a fresh socket path.
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import java.nio.file.Files

enum class SSH_AGENT_COMMAND(val value: Int) {
  SSH_AGENTC_SIGN_REQUEST(13),
  SSH_AGENT_SIGN_RESPONSE(14),
}

interface SshAgentConnection {
  fun requestIdentities(request: RequestIdentitiesArg): List<SshKeyIdentity>
  fun sign(request: SignRequestArg): SignRequestResult
}

/** A path in a new private temporary folder where nothing exists yet. */
fun generateUnixDomainSocketPath(): String = Files.createTempDirectory("ssh-agent").resolve("agent.sock").toString()
