// Stand-in for the host platform's client ids: which client (local or remote) work is done for.
package com.intellij.codeWithMe

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

data class ClientId(val value: String) {
  companion object {
    @JvmStatic
    val localId: ClientId = ClientId("Host")

    @JvmStatic
    val defaultLocalId: ClientId get() = localId

    /** Whether the id is this process's own. */
    @JvmStatic
    fun isLocal(clientId: ClientId?): Boolean = clientId == null || clientId == localId

    private val currentOnThread = ThreadLocal<ClientId?>()

    /** The client the calling thread works for: the local one unless a caller named another. */
    @JvmStatic
    val current: ClientId get() = currentOnThread.get() ?: localId

    /** The client a caller named for the calling thread, or null. */
    @JvmStatic
    val currentOrNull: ClientId? get() = currentOnThread.get()

    /** Runs the action as work for the given client. */
    @JvmStatic
    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T {
      val old = swapCurrent(clientId)
      try {
        return action()
      }
      finally {
        swapCurrent(old)
      }
    }

    /** Runs the action as work for the given client. */
    @JvmStatic
    fun <T> withClientId(clientId: ClientId?, action: () -> T): T = withExplicitClientId(clientId, action)

    internal fun swapCurrent(clientId: ClientId?): ClientId? = currentOnThread.get().also { currentOnThread.set(clientId) }

    /** The context that carries the client the calling thread works for, if a caller named one. */
    @JvmStatic
    fun coroutineContext(): CoroutineContext = currentOrNull?.asContextElement() ?: EmptyCoroutineContext
  }
}

/** Carries a client id into a coroutine: the thread running it works for that client meanwhile. */
class ClientIdContextElement(val clientId: ClientId) : AbstractCoroutineContextElement(ClientIdContextElement), ThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<ClientIdContextElement>

  override fun updateThreadContext(context: CoroutineContext): ClientId? = ClientId.swapCurrent(clientId)

  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) {
    ClientId.swapCurrent(oldState)
  }
}

fun ClientId.asContextElement(): CoroutineContext = ClientIdContextElement(this)

/** Logs an error when the calling thread does not work for this client. */
@JvmName("assertConsistency")
fun ClientId.assertClientIdConsistency(description: String?) = assertClientIdConsistency(this, description)

fun assertClientIdConsistency(expected: ClientId, description: String?) {
  if (expected != ClientId.current) {
    com.intellij.openapi.diagnostic.Logger.getInstance(ClientId::class.java).error("Client id ${ClientId.current.value} is not ${expected.value}: $description")
  }
}
