/*
 * Turns each AbstractMessage it collects into a JvmThrowableLogEntry of type ERROR and fires it on
 * the LoggerModel's message signal. The throwable is converted together with the plugin id
 * resolved from it.
 */
package com.jetbrains.rdserver.unattendedHost.logs

import com.intellij.diagnostic.AbstractMessage
import com.intellij.diagnostic.LogMessage
import com.intellij.ide.plugins.PluginUtil
import com.jetbrains.ide.model.loggers.JvmThrowableLogEntry
import com.jetbrains.ide.model.loggers.LogEntryType
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.platform.diagnostics.toRd
import kotlinx.coroutines.flow.FlowCollector

internal class BackendMessagePoolExporterMyLoggerExtListenerExtensionCreatedClosure1x1(private val model: LoggerModel): FlowCollector<AbstractMessage> {
  override suspend fun emit(value: AbstractMessage) {
    val pluginId = PluginUtil.getInstance().findPluginId(value.throwable)

    val rdThrowable = value.throwable.toRd(pluginId)
    // Only LogMessage instances carry attachments; any other message yields an empty list.
    val rdAttachments = (value as? LogMessage)?.allAttachments.orEmpty().map { it.toRd() }
    // fall back to the throwable text when the entry has no message
    val errorMessage = value.message ?: value.throwableText
    val entry = JvmThrowableLogEntry(rdThrowable, rdAttachments, errorMessage, LogEntryType.ERROR)

    model.message.fire(entry)
  }

}
