package com.jetbrains.thinclient.statistics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.rd.ide.model.TelemetryModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Receives span batches pushed by the host through [TelemetryModel.telemetryToClient]
 * and forwards each batch for export.
 */
internal class ClientOtlpDataListener : RootExtListener<TelemetryModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: TelemetryModel) {
    val sender = application.service<ClientOtlpDataSenderService>()
    // Without a trace endpoint no listener is attached, so host batches are dropped at the
    // protocol level.
    if (!sender.isEnabled()) return
    // The subscription ends with the session lifetime; each batch becomes its own export job.
    model.telemetryToClient.advise(lifetime) { sender.sendBackendData(it) }
  }
}
