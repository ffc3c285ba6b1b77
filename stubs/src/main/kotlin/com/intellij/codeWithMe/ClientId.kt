// Stand-in for the host platform's client ids: which client (local or remote) work is done for.
package com.intellij.codeWithMe

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  companion object {
    @JvmStatic
    val localId: ClientId = ClientId("Host")
  }
}

class ClientIdContextElement(val clientId: ClientId) : AbstractCoroutineContextElement(ClientIdContextElement) {
  companion object Key : CoroutineContext.Key<ClientIdContextElement>
}

fun ClientId.asContextElement(): CoroutineContext = ClientIdContextElement(this)
