package com.jetbrains.rdserver.unattendedHost.logs

import com.jetbrains.ide.model.loggers.LoggerModel
import kotlinx.coroutines.CoroutineScope

/**
 * Passes every error the exporter takes from the host's error list, those before too, to the
 * client's logger model, until cancelled.
 */
internal class BackendMessagePoolExporterMyLoggerExtListenerExtensionCreatedClosure(private val model: LoggerModel) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Each error the flow gives is handed to the model in order, and this call stays suspended
    // while the flow keeps giving.
    BackendMessagePoolExporter.getInstance().messageFlow.collect(BackendMessagePoolExporterMyLoggerExtListenerExtensionCreatedClosure1x1(model))
  }
}
