/*
 * An application-level service that, on request, waits until the app session is marked initialized
 * and then runs the bin directory's remote-dev-server launcher with "remoteDevStatus". It takes
 * the "jt" fragment parameter from the join link the host reports and writes it into the arguments
 * used for a later restart. start queues a coroutine that suspends on a shared deferred, and
 * notifyAppSessionInitialized completes it. Requests made before that call wait, and later ones
 * run at once. A failed step logs and stops without changing the arguments.
 */
package com.jetbrains.thinclient.starter

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.intellij.util.Restarter
import com.intellij.util.fragmentParameters
import com.intellij.util.newURIWithFragmentParameters
import com.intellij.util.system.OS
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
internal class SplitModeTokenRefresher(val coroutineScope: CoroutineScope) {
  /**
   * A deferred can be completed only once, so repeated notifications have no effect, and all
   * waiting refreshes resume together.
   */
  private var appSessionDeferred = CompletableDeferred<Unit>()

  fun start(rawArgs: List<String>) {
    val logger = Logger.getInstance(SplitModeTokenRefresher::class.java)
    if (logger.isDebugEnabled) logger.debug("received request to refresh token")
    coroutineScope.launch {
      // wait until the app session is initialized before refreshing
      appSessionDeferred.await()
      refreshToken(rawArgs)
    }
  }

  fun notifyAppSessionInitialized() {
    appSessionDeferred.complete(Unit)
  }

  private suspend fun refreshToken(rawArgs: List<String>) {
    val logger = Logger.getInstance(SplitModeTokenRefresher::class.java)
    logger.debug("Refreshing split-mode token")

    // Each helper returns null on failure, which ends the refresh with only a log entry.
    val executable = getRemDevExecutable() ?: return
    val newToken = requestNewToken(executable) ?: return
    setNewToken(newToken, rawArgs)
  }

  private fun getRemDevExecutable(): Path? {
    // An operating system not listed here yields null, so no refresh is attempted.
    val launcherName = when (OS.CURRENT) {
      OS.Windows -> "remote-dev-server.exe"
      OS.macOS -> "remote-dev-server"
      OS.Linux -> "remote-dev-server"
      else -> return null
    }
    val executable = PathManager.getBinDir().resolve(launcherName)
    if (!Files.exists(executable)) {
      val logger = Logger.getInstance(SplitModeTokenRefresher::class.java)
      logger.warn("Failed to find host executable")
      return null
    }
    return executable
  }

  private fun requestNewToken(hostExecutable: Path): String? {
    try {
      val commandLine = GeneralCommandLine()
        .withExePath(hostExecutable.toString())
        .withParameters("remoteDevStatus")

      // Limits the wait for the status command to 10 seconds.
      val timeoutMs = 10_000
      val runResult = ExecUtil.execAndGetOutput(commandLine, timeoutMs)
      val logger = Logger.getInstance(SplitModeTokenRefresher::class.java)
      if (logger.isDebugEnabled) logger.debug("Token refresh, stdout: '${runResult.stdout}'")
      if (logger.isDebugEnabled) logger.debug("Token refresh, stderr: '${runResult.stderr}'")

      val exitCode = runResult.exitCode
      if (exitCode != 0) {
        logger.warn("Failed to request new token, exitCode: $exitCode")
        return null
      }

      // Output is expected as "STATUS:\n" followed by JSON. The prefix is removed only if present,
      // and surrounding whitespace is trimmed before parsing.
      val stdout = runResult.stdout.removePrefix("STATUS:\n").trim()
      val hostStatus = UnattendedHostStatus.fromJson(stdout)
      val joinLink = hostStatus.joinLink
      if (joinLink == null) {
        logger.warn("Host reported no join link")
        return null
      }

      val joinLinkUri = URI(joinLink)
      val jtParam = joinLinkUri.fragmentParameters["jt"]
      if (jtParam.isNullOrBlank()) {
        logger.warn("Join link has no token")
      }
      return jtParam
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      val logger = Logger.getInstance(SplitModeTokenRefresher::class.java)
      logger.warn("Failed to request new token", t)
      return null
    }
  }

  private fun setNewToken(newToken: String, rawArgs: List<String>) {
    val logger = Logger.getInstance(SplitModeTokenRefresher::class.java)
    if (logger.isDebugEnabled) logger.debug("rawArgs before updating: ${rawArgs}")
    val newArgs = rawArgs.toMutableList()
    // Only arguments shaped like ["thinClient", link, ...] are rewritten. Any other shape leaves
    // the restart arguments untouched.
    if (newArgs.size >= 2 && newArgs[0] == "thinClient") {
      val oldUri = URI(newArgs[1])
      // Map addition replaces an existing key, so a fragment "jt=old&x=1" becomes one carrying
      // jt=new while x=1 is kept.
      val newUri = oldUri.newURIWithFragmentParameters(oldUri.fragmentParameters + mapOf("jt" to newToken))
      newArgs[1] = newUri.toString()
      logger.info("Updating new token for future restart")
      Restarter.setMainAppArgs(newArgs)
    }
  }
}
