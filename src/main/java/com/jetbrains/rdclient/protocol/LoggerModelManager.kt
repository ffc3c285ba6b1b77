/*
 * Relays log messages from backend LoggerModel instances into the frontend "Projected Logger" and
 * tracks which logger models are live. RootListener subscribes to each model's message signal for
 * the extension's lifetime. It turns ERROR entries into throwables for the session's
 * FrontendProtocolExceptionLogger and maps the other severities to warn, info, debug and trace.
 * NewProtocolListener adds each initialized session's logger model to loggerModelsFlow and removes
 * it when the session lifetime ends.
 */
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.loggers.JvmThrowableLogEntry
import com.jetbrains.ide.model.loggers.LogEntry
import com.jetbrains.ide.model.loggers.LogEntryType
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.ide.model.loggers.getLoggerModel
import com.jetbrains.rd.platform.diagnostics.BackendException
import com.jetbrains.rd.platform.diagnostics.toThrowable
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object LoggerModelManager {
  private val logger = Logger.getInstance("Projected Logger")

  /**
   * Only NewProtocolListener changes this list; outside code gets the read-only loggerModelsFlow
   * view.
   */
  private val _loggerModelsFlow: MutableStateFlow<List<LoggerModel>> = MutableStateFlow(emptyList())
  val loggerModelsFlow: StateFlow<List<LoggerModel>> = _loggerModelsFlow

  class RootListener : RootExtListener<LoggerModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: LoggerModel) {
      val exceptionLogger = FrontendProtocolExceptionLogger.getInstance(session)

      model.message.advise(lifetime) { message ->
        when (message.severity) {
          LogEntryType.ERROR -> {
            // A message of any other type is reported and skipped; return@advise leaves only this
            // handler call, and the subscription stays active for later messages.
            val throwable = when (message) {
              is LogEntry -> fromLogEntry(message)
              is JvmThrowableLogEntry -> fromJvmThrowableLogEntry(message)
              else -> {
                logger.error("Empty throwable from backend")
                return@advise
              }
            }
            exceptionLogger.logException(logger, message.logMessage, throwable)

          }
          LogEntryType.WARN -> logger.warn(message.logMessage)
          LogEntryType.INFO -> logger.info(message.logMessage)
          LogEntryType.VERBOSE -> logger.debug(message.logMessage)
          LogEntryType.TRACE -> logger.trace(message.logMessage)
        }

      }
    }

    private fun fromLogEntry(logEntry: LogEntry): BackendException {
      // The sensitive text becomes an included attachment only when it differs from the plain
      // message and is not blank; if both strings are equal, the BackendException carries no
      // attachments.
      val attachments = if (logEntry.logMessage != logEntry.logMessageWithSensitiveData && logEntry.logMessageWithSensitiveData.isNotBlank()) {
        listOf(Attachment("full-stacktrace.txt", logEntry.logMessageWithSensitiveData).apply {
          isIncluded = true
        })
      }
      else {
        emptyList()
      }
      return BackendException(logEntry.logMessage, attachments)
    }

    private fun fromJvmThrowableLogEntry(logEntry: JvmThrowableLogEntry): Throwable {
      val assertion = logEntry.throwable
      val errorSourceName = "backend"

      // Each backend attachment is rebuilt from its path, bytes and display text and passed along
      // with the source name "backend".
      return assertion.toThrowable(errorSourceName,
                                   *logEntry.attachments.map { Attachment(it.path, it.bytes, it.displayText) }.toTypedArray())
    }
  }

  class NewProtocolListener : ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      val protocol = session.protocol
      val loggerModel = protocol.getLoggerModel()

      // The add runs only if the session lifetime is still alive, and the removal is tied to its
      // termination, so a finished session leaves no model in the flow.
      lifetime.bracketIfAlive(
        { _loggerModelsFlow.update { it + loggerModel } },
        { _loggerModelsFlow.update { it - loggerModel } },
      )
    }
  }
}
