// Stand-in for the protocol library's protocol object. Both sides run in one process: a client that
// connects to an address gets a protocol of its own that shares the server's model objects, so
// nothing is serialized and no wire is crossed.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.net.ConnectException
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** A client's connection as its server sees it: the client's protocol and the credentials it showed. */
class ClientConnection(val protocol: IProtocol, val credentials: String?, private val connection: LifetimeDefinition) {
  fun close() = connection.terminate()
}

interface IWire {
  val connected: IPropertyView<Boolean>
}

interface IProtocol {
  val name: String
  val lifetime: Lifetime
  val scheduler: IScheduler
  val wire: IWire

  /** Names of the models that the two sides know in different versions. */
  val outOfSyncModels: Collection<String>

  /** The model of the given class that both sides share, created on first use. */
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

class Protocol(
  override val name: String,
  override val lifetime: Lifetime,
  override val scheduler: IScheduler,
  private val extensions: MutableMap<KClass<*>, Any> = ConcurrentHashMap(),
) : IProtocol {
  /**
   * Connected from the start here, while an rd socket wire starts disconnected until its socket
   * connects.
   */
  private val connected = Property(lifetime.isAlive)

  override val wire = object : IWire {
    override val connected: IPropertyView<Boolean> get() = this@Protocol.connected
  }

  init {
    lifetime.onTermination { connected.value = false }
  }

  /** Disconnects the wire, or connects it again, while the protocol lives; its end disconnects it for good. */
  fun setWireConnected(value: Boolean) {
    if (lifetime.isAlive) connected.value = value
  }

  /** On a server: each client as it connects; a handler may close the connection to turn it away. */
  val clientConnected = Signal<ClientConnection>()

  /** Both sides hold the same model classes in one process, so no model is ever out of sync. */
  override val outOfSyncModels: Collection<String> = emptySet()

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T =
    extensions.computeIfAbsent(clazz) { create() } as T

  companion object {
    private val servers = ConcurrentHashMap<String, Protocol>()

    /** Serves the protocol under the address for as long as its lifetime lasts. */
    fun listen(address: String, server: Protocol) {
      servers[address] = server
      server.lifetime.onTermination { servers.remove(address, server) }
    }

    /**
     * Connects to the server listening under the address ("host:port", or "credentials@host:port" to
     * show the server the link's credentials). The connection lasts until the given lifetime or the
     * server's ends, or until the server closes it.
     */
    fun connect(lifetime: Lifetime, address: String, name: String, scheduler: IScheduler): Protocol {
      val credentials = address.substringBefore('@', "").ifEmpty { null }
      val server = servers[address.substringAfter('@')] ?: throw ConnectException("Nothing listens at $address")
      val connection = lifetime.createNested()
      server.lifetime.onTerminationIfAlive { connection.terminate() }
      // Sharing the server's extensions gives both sides one set of model objects, while in rd
      // each side holds its own.
      val client = Protocol(name, connection, scheduler, server.extensions)
      server.clientConnected.fire(ClientConnection(client, credentials, connection))
      if (!connection.isAlive) throw ConnectException("$address turned the connection away")
      return client
    }
  }
}
