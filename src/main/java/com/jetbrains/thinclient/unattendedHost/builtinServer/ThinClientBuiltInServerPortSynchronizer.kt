/*
 * Finds a free loopback port on the client for the host's built-in server, and checks whether
 * client and host share a machine. When a client app session initializes, SessionListener has the
 * service launch its forwarding block on the EDT. getAvailablePort picks a ports range, and
 * getClientSocket tries random ports in it through createListeningSocket. The first bound socket
 * whose port is not already forwarded is kept in the socket field. isSameInstance fetches a GUID
 * from the host's built-in server over HTTP and compares it with the host's value.
 */
package com.jetbrains.thinclient.unattendedHost.builtinServer

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.util.NetUtil
import com.jetbrains.rd.platform.util.NetworkUtils
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.portForwarding.ThinClientPortForwardingManager

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

import org.jetbrains.annotations.TestOnly

@Service
class ThinClientBuiltInServerPortSynchronizer(private val cs: CoroutineScope) : LifetimedService() {
  internal var socket: ServerSocket? = null
  internal val attemptsCount = AtomicInteger(0)

  private fun initBuiltInSeverPortForwarding(lifetime: Lifetime, session: ClientAppSession) {
    // ModalityState.any() lets the block run on the EDT even while a modal dialog is showing.
    cs.launch(Dispatchers.EDT + ModalityState.any().asContextElement(),
              block = ThinClientBuiltInServerPortSynchronizerInitBuiltInSeverPortForwardingClosure(lifetime, this, session))
  }

  internal fun getAvailablePort(session: ClientAppSession): Int {
    // A registry range outside the default lookup range fails isPortsRangeValid, which logs an
    // error, and takeIf turns it into null. getClientSocket then falls back to the default range,
    // as it also does when no registry value is read.
    val definedPortsRange = ThinClientBuiltInServerConfig.readPortsRangeRegistryValue()?.takeIf { isPortsRangeValid(it) }
    return getClientSocket(definedPortsRange, session) // keep socket opened to occupy the found port and postpone releasing it
      .also {
        socket = it
      }
      .localPort
  }

  private fun getClientSocket(portsRange: IntRange?, session: ClientAppSession): ServerSocket {
    val portsRangeToUse = portsRange ?: buildInServerLookupPortsRange
    val portForwardingManager = ThinClientPortForwardingManager.getInstance(session)

    // Stops after FIND_CLIENT_PORT_ATTEMPTS_MAX (5) attempts, so a small range that repeats ports
    // still ends.
    for (attempt in 1..FIND_CLIENT_PORT_ATTEMPTS_MAX) {
      // Each attempt draws a random port from the inclusive range on the loopback address. A port
      // reported as free can still be taken before the bind below, which is why a bind failure
      // leads to another attempt.
      val suggestedClientPort = NetUtil.findRandomAvailablePort(InetAddress.getLoopbackAddress(), portsRangeToUse.first, portsRangeToUse.last)

      // A bind failure becomes null, so the loop moves on to the next attempt instead of throwing.
      val socket = runCatching { createListeningSocket(suggestedClientPort) }.getOrElse { _ ->
        logger.debug { "Unable to bind local socket on port $suggestedClientPort. Try the next port value." }
        null
      }

      if (socket != null) {
        val clientPort = socket.localPort

        // A non-null wrapper means the forwarding manager already forwards this client port, so
        // another attempt is made.
        val forwardedPort = portForwardingManager.getRdPortWrapper(clientPort)
        if (forwardedPort != null) {
          logger.debug { "Port $clientPort already forwarded. Retry to find an available port on a client." }
        }
        else {
          return socket
        }
      }
    }
    // Reached only when every port tried failed to bind or was already forwarded.
    throw IllegalStateException("Unable to find available port for a host built-in server after $FIND_CLIENT_PORT_ATTEMPTS_MAX attempt(s).")
  }

  private fun createListeningSocket(port: Int): ServerSocket {
    return ServerSocket().apply {
      // This is set before bind, because SO_REUSEADDR only affects binds made after it is enabled.
      reuseAddress = true
      try {
        // Binds to the loopback address only, with a backlog of 1000 pending connections.
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000)
      }
      catch (t: Throwable) {
        logger.debug("Unable to bind socket to available port on a Client side to launch built-in server. Close socket", t)
        // Closes the unbound socket so a failed attempt does not keep it open, then rethrows to
        // the caller's runCatching.
        close()
        throw t
      }
    }
  }

  @TestOnly
  var suggestedPort = -1

  /**
   * Returns true only when both values are present, the host's server returns a GUID, and that
   * GUID matches hostGuid ignoring case (for example, "ABC" matches "abc"). Any missing value or
   * failed request gives false.
   */
  internal suspend fun isSameInstance(hostGuid: String?, hostBuiltInServerPort: Int?): Boolean {
    return if (hostGuid != null && hostBuiltInServerPort != null) {
      val clientGuid = requestUnattendedHostGuid(hostBuiltInServerPort)
      if (clientGuid == null) return false

      return hostGuid.equals(clientGuid, ignoreCase = true).also {
        logger.debug { "A client and a host are running on the same machine." }
      }
    }
    else {
      // The warning lists each input that was null, so it gets both suffixes when neither value
      // was given.
      logger.warn("Unable to verify if a client and a host built-in server is run on the same instance due to missing info." +
                  (if (hostGuid == null) " hostGuid is null." else "") +
                  (if (hostBuiltInServerPort == null) " hostBuiltInServerPort is null." else ""))
      false
    }
  }

  /**
   * Returns the body of a 200 response. Any other status, or any exception while sending or
   * awaiting the request, gives null, and the exception is logged at info level.
   */
  private suspend fun requestUnattendedHostGuid(builtInServerPort: Int): String? {
    val httpClient = NetworkUtils.createHttpClientWithGoodDefaults()
    val request = HttpRequest.newBuilder()
      .GET()
      .uri(URI.create("http://localhost:$builtInServerPort/codeWithMe/checkGuid"))
      .build()
    try {
      // Awaiting sendAsync suspends the coroutine instead of blocking a thread while the request
      // runs.
      val response = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()

      if (response.statusCode() != 200) {
        logger.debug { "Get host GUID on host built-in server request return statusCode: ${response.statusCode()}. " +
                       "Most probably you are running on different machines." }
        return null
      }
      else {
        logger.debug { "Got GUID check value from request to host built-in server. " +
                       "Probably, a host and a client run on the same machine." }
        return response.body()
      }
    }
    catch (t: Throwable) {
      logger.info("Unable to check a host GUID value. Got exception on sending request '${request.uri()}' to host built-in server: ${t.message}")
      return null
    }
  }

  private fun isPortsRangeValid(portsRange: IntRange): Boolean {
    // Both ends are inclusive, so a range that ends one past the default range's last port is
    // rejected.
    val isInRange = portsRange.first >= buildInServerLookupPortsRange.first && portsRange.last <= buildInServerLookupPortsRange.last
    if (!isInRange) {
      logger.error("Ports range '$portsRange' is out of expected ports range: '$buildInServerLookupPortsRange'")
    }
    return isInRange
  }

  class SessionListener : ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // Goes through the application-level service, so every session shares one synchronizer and
      // its socket field.
      getInstance().initBuiltInSeverPortForwarding(lifetime, session)
    }
  }

  companion object {
    const val PORT_REBIND_ATTEMPTS_MAX = 5
    const val FIND_CLIENT_PORT_ATTEMPTS_MAX = 5

    /**
     * Internal so that the closure classes in this package can log through it.
     */
    internal val logger = Logger.getInstance(ThinClientBuiltInServerPortSynchronizer::class.java)

    // Default range the client port is looked up in
    private val buildInServerLookupPortsRange = 0xc000..0xffff

    fun getInstance() = service<ThinClientBuiltInServerPortSynchronizer>()
  }
}
