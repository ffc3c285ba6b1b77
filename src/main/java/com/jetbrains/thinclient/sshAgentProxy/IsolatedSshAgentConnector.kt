/*
 * Starts a private ssh-agent in foreground mode on a freshly generated Unix domain socket path,
 * waits for that socket file to appear, and then exposes the agent as a jsch agentproxy Connector.
 * The companion's createConnector picks msys2-based Windows support or plain Unix support, and
 * both routes go through createConnectorImpl, which owns the agent process. The chosen
 * OsSpecificConnectorSupport decides how executables are located and which socket factory opens
 * the socket. addSshKey and clearKeys run ssh-add against the same socket, with the askpass
 * support adding the environment that points ssh-add at this agent and routes passphrase prompts
 * to the IDE. close kills the agent process started at construction.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessAdapter
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.OSProcessUtil
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.util.ExecUtil
import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.externalProcessAuthHelper.NativeSshAuthService
import com.intellij.externalProcessAuthHelper.NativeSshGuiAuthenticator
import com.intellij.externalProcessAuthHelper.PassthroughAuthenticationGate
import com.intellij.externalProcessAuthHelper.ScriptGeneratorImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.ssh.Msys2EmulatedUnixSocketFactory
import com.intellij.util.application
import com.jcraft.jsch.agentproxy.Buffer
import com.jcraft.jsch.agentproxy.Connector
import com.jcraft.jsch.agentproxy.USocketFactory
import com.jcraft.jsch.agentproxy.connector.SSHAgentConnector
import com.jcraft.jsch.agentproxy.usocket.JNAUSocketFactory
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.generateUnixDomainSocketPath
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Runs ssh-agent as a separate process and communicates with it through a Unix domain socket.
 * On Windows the msys2 build of ssh-agent is used together with an emulated Unix socket.
 */
class IsolatedSshAgentConnector private constructor(
  private val sshAskPassSupport: SshAskPassSupport,
  private val osSpecificSupport: OsSpecificConnectorSupport,
  private val unixSocketPath: String,
  private val sshAgentProcessHandler: KillableProcessHandler,
  private val sshAgentConnector: SSHAgentConnector,
) : Connector, Closeable {

  companion object {
    private val logger: Logger = logger<IsolatedSshAgentConnector>()

    /**
     * Create support for ssh-askpass feature for ssh-add
     * (feature for ssh-add to call our script via an env variable)
     */
    fun createIdeaAskPassSupport(): SshAskPassSupport = IdeaSshAskPassSupport()

    /**
     * Create the SSH Agent connector based on the operating system.
     * @param msysSshAgentDirectoryProvider a supplier of the directory with msys2 ssh-agent binaries,
     * invoked only on Windows
     */
    fun createConnector(
      askPassSupport: SshAskPassSupport,
      msysSshAgentDirectoryProvider: () -> File
    ): IsolatedSshAgentConnector = when {
      // The msys2 directory supplier runs only on this branch, so Unix callers never trigger it or
      // its exceptions; the JVM temp directory becomes the directory handed to the emulated socket
      // factory.
      SystemInfo.isWindows -> createWindowsConnector(askPassSupport, msysSshAgentDirectoryProvider(),
                                                     File(System.getProperty("java.io.tmpdir")))
      else -> createUnixConnector(askPassSupport)
    }

    private fun createWindowsConnector(
      sshAskPassSupport: SshAskPassSupport,
      msysSshAgentDirectory: File,
      userTempDir: File
    ): IsolatedSshAgentConnector {
      val windowsSupport = WindowsMsys2ConnectorSupport(msysSshAgentDirectory, userTempDir)
      return createConnectorImpl(sshAskPassSupport, windowsSupport)
    }

    /**
     * This builds Unix support on any OS without checking it; isAvailable then reports
     * SystemInfo.isUnix.
     */
    fun createUnixConnector(sshAskPassSupport: SshAskPassSupport): IsolatedSshAgentConnector {
      return createConnectorImpl(sshAskPassSupport, UnixConnectorSupport)
    }

    private fun createConnectorImpl(
      sshAskPassSupport: SshAskPassSupport,
      osSpecificSupport: OsSpecificConnectorSupport
    ): IsolatedSshAgentConnector {
      // Returns path to Unix Domain Socket
      val unixSocketPath: String = generateUnixDomainSocketPath()

      /*
      -D - foreground mode, no forks. We have to use foreground mode, otherwise we don't have a process handler.
      -a - path to the socket file
       */
      val sshAgentCommandLine: GeneralCommandLine =
        osSpecificSupport.buildCommandLine("ssh-agent", "-D", "-a", unixSocketPath)

      // The capturing listener is attached before startNotify, so output the agent prints before
      // an early exit is already collected for the error message below.
      val sshAgentProcessHandler = KillableProcessHandler(sshAgentCommandLine)
      val capture = CapturingProcessAdapter()
      sshAgentProcessHandler.addProcessListener(capture)
      sshAgentProcessHandler.startNotify()

      val socketFile = File(unixSocketPath)

      // Platform check of the calling thread's context, done before the blocking poll that
      // follows.
      OSProcessHandler.checkEdtAndReadAction(sshAgentProcessHandler)
      val start = System.currentTimeMillis()
      // Polls every 10 ms until ssh-agent creates the socket; for example, if the agent exits with
      // code 1 after 30 ms, a later pass sees exitCode 1 and throws with the captured output, and
      // if the agent is still running after 1000 ms the timeout IOException is thrown instead.
      while (!socketFile.exists()) {
        val exitCode = sshAgentProcessHandler.exitCode
        if (exitCode != null) {
          throw IOException("ssh-agent process has unexpectedly exited with code $exitCode. Output: ${capture.output}")
        }
        if (System.currentTimeMillis() - start > 1_000) {
          throw IOException("Socket file was not created within 1000 ms: $unixSocketPath")
        }

        if (logger.isTraceEnabled) {
          logger.trace("Waiting for socket file $unixSocketPath")
        }

        Thread.sleep(10)
      }

      if (logger.isTraceEnabled) {
        logger.trace("Socket file created $unixSocketPath")
      }

      // The factory comes from the OS support (JNA on Unix, msys2 emulation on Windows), and the
      // socket path ties each query to this agent.
      val sshAgentConnector = SSHAgentConnector(osSpecificSupport.createSocketFactory(unixSocketPath), unixSocketPath)
      // Return the connector
      return IsolatedSshAgentConnector(
        sshAskPassSupport,
        osSpecificSupport,
        unixSocketPath,
        sshAgentProcessHandler,
        sshAgentConnector
      )
    }
  }

  /**
   * Adds a key to the isolated SSH agent.
   *
   * @param keyFile file with the private key
   */
  fun addSshKey(keyFile: File) {
    // isFile rejects both missing paths and directories before any ssh-add process is spawned.
    if (!keyFile.isFile) {
      throw FileNotFoundException("Key file '${keyFile.absolutePath}' does not exist or path is invalid")
    }

    // setUpCommandline must run before execution so that SSH_AUTH_SOCK names this agent's socket
    // rather than one inherited from the environment.
    val sshAddCmd = osSpecificSupport.buildCommandLine("ssh-add", keyFile.absolutePath)
    sshAskPassSupport.setUpCommandline(sshAddCmd, unixSocketPath)

    // Blocks until ssh-add finishes; any nonzero exit code becomes an IOException carrying the
    // command line and the full output.
    val sshAddOutput = ExecUtil.execAndGetOutput(sshAddCmd)

    if (sshAddOutput.exitCode != 0) {
      throw IOException("Failed to add key $keyFile. Output of command '$sshAddCmd': $sshAddOutput")
    }
  }

  fun clearKeys() {
    // ssh-add -D removes every identity from the agent reached via SSH_AUTH_SOCK, which the next
    // line sets to this agent's socket.
    val sshAddCmd = osSpecificSupport.buildCommandLine("ssh-add", "-D")
    sshAskPassSupport.setUpCommandline(sshAddCmd, unixSocketPath)

    val sshAddOutput = ExecUtil.execAndGetOutput(sshAddCmd)

    if (sshAddOutput.exitCode != 0) {
      throw IOException("Failed to clear agent keys. Output of command '$sshAddCmd': $sshAddOutput")
    }
  }

  /**
   * For example, the Unix support gives "Unix Isolated SSH Agent Connector on " followed by the
   * socket path.
   */
  override fun getName(): String {
    return osSpecificSupport.name + " on $unixSocketPath"
  }

  /**
   * Reflects only the OS support, not whether the agent process is still running.
   */
  override fun isAvailable(): Boolean {
    return osSpecificSupport.isAvailable()
  }

  /**
   * Request and response share one buffer, which the jsch connector fills in place over this
   * agent's socket.
   */
  override fun query(buffer: Buffer?) {
    sshAgentConnector.query(buffer)
  }

  override fun close() {
    sshAgentProcessHandler.killProcess()
  }

  /**
   * Hook that adds to an ssh-add command line whatever environment it needs, given the socket of
   * this agent.
   */
  interface SshAskPassSupport {
    fun setUpCommandline(sshAddCmd: GeneralCommandLine, unixSocketPath: String)
  }

  /**
   * Each call registers a new authenticator with NativeSshAuthService against the application and
   * passes its handler UUID and the IDE port to the askpass script; SSH_ASKPASS_REQUIRE=force
   * makes ssh-add use that script even when a terminal is present.
   */
  private class IdeaSshAskPassSupport() : SshAskPassSupport {
    override fun setUpCommandline(sshAddCmd: GeneralCommandLine, unixSocketPath: String) {
      val nativeSshService = NativeSshAuthService.getInstance()
      val scriptPath: File = nativeSshService.getCallbackScriptPath("ssh-askpass", ScriptGeneratorImpl(), SystemInfo.isWindows)
      val authenticationGate = PassthroughAuthenticationGate.getInstance()
      val authenticator = NativeSshGuiAuthenticator(null, authenticationGate, AuthenticationMode.FULL, false)
      val handlerUUID = nativeSshService.registerHandler(authenticator, application)
      val port = nativeSshService.idePort

      sshAddCmd.withEnvironment(
        mapOf(
          "SSH_AUTH_SOCK" to unixSocketPath,
          "SSH_ASKPASS" to scriptPath.absolutePath,
          "SSH_ASKPASS_REQUIRE" to "force",
          "INTELLIJ_SSH_ASKPASS_HANDLER" to handlerUUID.toString(),
          "INTELLIJ_SSH_ASKPASS_PORT" to port.toString()
        )
      )
    }
  }

  /**
   * Collects what differs between operating systems: how executables are resolved, how the agent
   * socket is opened, availability and display name.
   */
  private interface OsSpecificConnectorSupport {
    fun createSocketFactory(unixSocketPath: String): USocketFactory
    fun buildCommandLine(commandNoExtension: String, vararg args: String): GeneralCommandLine
    fun isAvailable(): Boolean
    val name: String
  }

  private class WindowsMsys2ConnectorSupport(
    private val msysSshAgentDirectory: File,
    private val userTempDir: File
  ) : OsSpecificConnectorSupport {
    // Resolved lazily by running the msys2 'id -u' tool
    private val uid: Int by lazy {
      if (logger.isTraceEnabled) {
        logger.trace("uid is not set. Running 'id' tool to fetch the value")
      }
      // Default lazy is synchronized, so concurrent first reads run the tool once; if runId
      // throws, nothing is cached and the next read runs it again.
      runId("-u")
    }

    // Resolved lazily by running the msys2 'id -g' tool
    private val gid: Int by lazy {
      if (logger.isTraceEnabled) {
        logger.trace("gid is not set. Running 'id' tool to fetch the value")
      }
      runId("-g")
    }

    override fun createSocketFactory(unixSocketPath: String): USocketFactory {
      val currentProcessId = OSProcessUtil.getCurrentProcessId()
      // The first call here resolves uid and gid, so opening the first socket can start two 'id'
      // processes.
      return Msys2EmulatedUnixSocketFactory(currentProcessId, uid, gid, userTempDir)
    }

    override fun buildCommandLine(commandNoExtension: String, vararg args: String): GeneralCommandLine {
      // For example, ("ssh-add", "-D") becomes the absolute path of ssh-add.exe inside the msys2
      // directory with argument -D; PATH is not consulted.
      return GeneralCommandLine(File(msysSshAgentDirectory, "$commandNoExtension.exe").absolutePath).withParameters(*args)
    }

    override fun isAvailable(): Boolean = SystemInfo.isWindows

    override val name: String get() = "Msys2 SSH Agent Connector"

    /**
     * Stdout is trimmed and parsed, so "197609\n" yields 197609; a nonzero exit or non-numeric
     * output raises IOException.
     */
    private fun runId(arg: String): Int {
      val command = buildCommandLine("id", arg)

      val processOutput: ProcessOutput = ExecUtil.execAndGetOutput(command)
      if (processOutput.exitCode != 0) {
        throw IOException("Failed to run '${command.commandLineString}': $processOutput")
      }

      val trimmedOutput = processOutput.stdout.trim()
      return trimmedOutput.toIntOrNull()
             ?: throw IOException("Failed to get int value from output: $trimmedOutput. Command line: $command, full process output: $processOutput")
    }
  }

  private object UnixConnectorSupport : OsSpecificConnectorSupport {
    override fun createSocketFactory(unixSocketPath: String): USocketFactory {
      // The path argument is unused here; SSHAgentConnector receives the socket path separately.
      return JNAUSocketFactory()
    }

    override fun buildCommandLine(commandNoExtension: String, vararg args: String): GeneralCommandLine {
      // The bare name is passed, so the executable is resolved from the environment's PATH.
      return GeneralCommandLine(commandNoExtension, *args)
    }

    override fun isAvailable(): Boolean = SystemInfo.isUnix
    override val name: String get() = "Unix Isolated SSH Agent Connector"
  }
}
