/*
 * Holds at most one UnattendedHostSession, set by Listener while a model's lifetime is alive and
 * cleared when it ends. The value is offered both as an rd property view and as a StateFlow; init
 * copies every property change into the flow, so only the property is written directly.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.CodeWithMeUnattendedHostControlModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Service
class ThinClientUnattendedHostControlHost : LifetimedService() {
  companion object {
    fun getInstance(): ThinClientUnattendedHostControlHost = service()
  }

  private val sessionProperty = Property<UnattendedHostSession?>(null)
  private val sessionMutableFlow = MutableStateFlow<UnattendedHostSession?>(null)
  val session: IPropertyView<UnattendedHostSession?> get() = sessionProperty
  val sessionFlow: StateFlow<UnattendedHostSession?> get() = sessionMutableFlow

  init {
    // The copying stops when serviceLifetime ends, after which the flow keeps its last value.
    session.advise(serviceLifetime) { sessionMutableFlow.value = it }
  }

  class Listener : RootExtListener<CodeWithMeUnattendedHostControlModel> {
    override fun extensionCreated(lifetime: Lifetime,
                                  session: ClientAppSession,
                                  model: CodeWithMeUnattendedHostControlModel) {
      val host = getInstance()
      // bracketIfAlive runs the first block only if the lifetime is still alive and the second
      // when it terminates. The session is therefore cleared when its model goes away, and the
      // assert expects no other session to be set at that point.
      lifetime.bracketIfAlive({
                                assert(host.sessionProperty.value == null)
                                host.sessionProperty.value = UnattendedHostSession(lifetime, model, session)
                              },
                              { host.sessionProperty.value = null })
    }
  }
}
