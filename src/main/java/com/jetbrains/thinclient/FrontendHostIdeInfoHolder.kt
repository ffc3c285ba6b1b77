/*
 * Holds the latest host IDE info for the whole application. Listener copies each value the host's
 * model pushes into a state flow, and callers either read it at once or suspend until the first
 * non-null value arrives.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.HostIdeInfo
import com.jetbrains.rd.ide.model.HostInfoModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

@Service(Service.Level.APP)
class FrontendHostIdeInfoHolder {
  /**
   * Stays null until the host model reports, and as a StateFlow it keeps only the latest value.
   */
  private val hostIdeInfoFlow = MutableStateFlow<HostIdeInfo?>(null)

  fun hostIdeInfoOrNull(): HostIdeInfo? = hostIdeInfoFlow.value

  suspend fun awaitHostInfo(): HostIdeInfo = service<FrontendHostIdeInfoHolder>().hostIdeInfoFlow.filterNotNull().first()

  class Listener : RootExtListener<HostInfoModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: HostInfoModel) {
      model.hostIdeInfo.advise(lifetime) {
        service<FrontendHostIdeInfoHolder>().hostIdeInfoFlow.tryEmit(it)
      }
    }
  }
}
