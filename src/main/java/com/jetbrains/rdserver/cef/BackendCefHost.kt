/*
 * Registers backend browsers in the cefModel of the first controller client session, keyed by ids
 * from a counter. Each registration lasts for the intersection of the protocol's lifetime and the
 * browser's lifetime, and the entry removes itself from the model when that lifetime ends. A
 * listener reads cefModel once a controller session starts, so the model exists on that protocol.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.cefModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol

@Service
class BackendCefHost {
  /**
   * Read and incremented only in bind, which requires the EDT; the first id handed out is 1.
   */
  private var idGenerator = 0

  @RequiresEdt
  fun bind(browser: BackendCefBrowser, createImmediately: Boolean): Pair<Int, Lifetime>? {
    // With no controller session, the method returns null before consuming an id.
    val protocol = ClientSessionsManager
                     .getAppSessions(ClientKind.CONTROLLER)
                     .firstOrNull()
                     ?.protocol
                   ?: return null
    val id = ++idGenerator
    // The entry must be removed when either the client protocol or the browser ends, whichever
    // comes first.
    val lifetime = protocol.lifetime.intersect(browser.lifetime)
    protocol.cefModel.browsers[id] = browser.toModel(lifetime, createImmediately)
    lifetime.onTermination {
      protocol.cefModel.browsers.remove(id)
    }
    return id to lifetime
  }

  @Suppress("UNUSED")
  internal class SessionListener : RemoteClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // Sessions that are not controllers get no model.
      if (!session.isController) return
      // accessing the model creates it on the controller's protocol
      session.protocol.cefModel
    }
  }
}
