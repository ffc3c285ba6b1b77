// Stand-in for the protocol model of the backend's log: the backend fires each entry it wants the
// frontend to log, as text or with the error it carries.
package com.jetbrains.ide.model.loggers

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.platform.diagnostics.RdThrowable
import com.jetbrains.rd.util.reactive.Signal

enum class LogEntryType { ERROR, WARN, INFO, VERBOSE, TRACE }

abstract class LogEntryBase(val severity: LogEntryType, val logMessage: String)

class LogEntry(severity: LogEntryType, logMessage: String, val logMessageWithSensitiveData: String) : LogEntryBase(severity, logMessage)

class RdAttachment(val path: String, val bytes: ByteArray, val displayText: String)

class JvmThrowableLogEntry(val throwable: RdThrowable, val attachments: List<RdAttachment>, logMessage: String, severity: LogEntryType) :
  LogEntryBase(severity, logMessage)

class LoggerModel {
  val message = Signal<LogEntryBase>()
  /** The log categories the frontend wants traced on the backend. */
  val traceCategories = com.jetbrains.rd.util.reactive.Property<List<String>>(emptyList())
}

fun IProtocol.getLoggerModel(): LoggerModel = getOrCreateExtension(LoggerModel::class, ::LoggerModel)
