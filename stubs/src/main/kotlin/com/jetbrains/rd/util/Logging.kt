// Stand-in for the protocol library's logging: its loggers write through the host's logger.
package com.jetbrains.rd.util

enum class LogLevel { Trace, Debug, Info, Warn, Error, Fatal }

interface Logger {
  fun isEnabled(level: LogLevel): Boolean
  fun log(level: LogLevel, message: Any?, throwable: Throwable?)
}

private class HostLogger(category: String) : Logger {
  private val logger = com.intellij.openapi.diagnostic.Logger.getInstance(category)

  override fun isEnabled(level: LogLevel): Boolean = when (level) {
    LogLevel.Trace -> logger.isTraceEnabled
    LogLevel.Debug -> logger.isDebugEnabled
    else -> true
  }

  override fun log(level: LogLevel, message: Any?, throwable: Throwable?) {
    val text = message.toString()
    // A throwable given at Trace, Debug or Info is dropped in this stub; only Warn, Error and
    // Fatal pass it to the host logger.
    when (level) {
      LogLevel.Trace -> logger.trace(text)
      LogLevel.Debug -> logger.debug(text)
      LogLevel.Info -> logger.info(text)
      LogLevel.Warn -> logger.warn(text, throwable)
      LogLevel.Error, LogLevel.Fatal -> logger.error(text, throwable)
    }
  }
}

fun getLogger(category: String): Logger = HostLogger(category)

inline fun <reified T : Any> getLogger(): Logger = getLogger("#" + T::class.java.name)

inline fun Logger.warn(message: () -> Any?) {
  if (isEnabled(LogLevel.Warn)) log(LogLevel.Warn, message(), null)
}
