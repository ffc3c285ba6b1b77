// Stand-in for the backend's port forwarding: it publishes the ports the console gives and connects to them for each tunnelled connection.
package standin

import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortDirectionType
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.PortTunnel
import com.jetbrains.rd.util.lifetime.Lifetime

class BackendPorts(private val protocol: IProtocol, private val lifetime: Lifetime) {
  private val model get() = protocol.portForwardingModel

  fun start() {
    model.enabled.value = true
    model.ports.view(lifetime) { portLifetime, _, port ->
      if (port.directionType == RdPortDirectionType.DIRECT) {
        port.connectionOpened.advise(portLifetime) { connection ->
          PortTunnel.connect(portLifetime, port.portNumber, connection.toHost, connection.toClient)
        }
      }
    }
  }

  /** The backend's ports forwarded to the client. */
  val published: List<Int> get() = model.ports.filter { it.directionType == RdPortDirectionType.DIRECT }.map { it.portNumber }

  /** Forwards the backend's port to the client, with the label when given. */
  fun publish(port: Int, label: String?): RdForwardedPort =
    RdForwardedPort(port, RdPortDirectionType.DIRECT, RdSocketAddress("localhost", port), listOfNotNull(label)).also { model.ports.add(it) }
}
