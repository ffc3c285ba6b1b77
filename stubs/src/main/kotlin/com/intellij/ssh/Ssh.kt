// Stand-in for the host platform's SSH support: the SSH folder, the running agent (SSH_AUTH_SOCK or standin.ssh.auth.sock), the Windows-only msys2 socket.
package com.intellij.ssh

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jcraft.jsch.agentproxy.Connector
import com.jcraft.jsch.agentproxy.USocketFactory
import com.jcraft.jsch.agentproxy.connector.SSHAgentConnector
import com.jcraft.jsch.agentproxy.usocket.JNAUSocketFactory
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.function.Supplier

object Ssh {
  @JvmStatic
  fun getHomeSshDirectory(): Path = Path.of(System.getProperty("user.home"), ".ssh")
}

@Service
class SshConnectionService {
  /** The running agent's connector and its description, or null when no agent runs. */
  val agentProxyConnectorFactory: Supplier<Pair<Connector, String>?> = Supplier {
    val socket = System.getProperty("standin.ssh.auth.sock") ?: System.getenv("SSH_AUTH_SOCK")
    if (socket == null || !File(socket).exists()) null
    else SSHAgentConnector(JNAUSocketFactory(), socket) to "ssh-agent at $socket"
  }

  companion object {
    @JvmStatic
    fun getInstance(): SshConnectionService = service()
  }
}

class Msys2EmulatedUnixSocketFactory(private val processId: Int, private val uid: Int, private val gid: Int, private val tempDir: File) : USocketFactory {
  override fun open(path: String): USocketFactory.Socket =
    throw IOException("The msys2 emulated socket $path (uid $uid, gid $gid) needs Windows")
}
