// Stand-in for the host platform's logger: warnings and errors go to stderr; info, debug and
// trace only when the system property "standin.log" names that level.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CopyOnWriteArrayList

class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean get() = level >= 3
  val isTraceEnabled: Boolean get() = level >= 4

  fun trace(message: String) = write(4, "TRACE", message, null)
  fun debug(message: String) = write(3, "DEBUG", message, null)
  fun info(message: String) = write(2, "INFO", message, null)

  @JvmOverloads
  fun warn(message: String, t: Throwable? = null) = write(1, "WARN", message, t)

  @JvmOverloads
  fun error(message: String, t: Throwable? = null) {
    errors.add("$category: $message")
    write(0, "ERROR", message, t)
  }

  fun error(t: Throwable) = error(t.message ?: t.toString(), t)

  private fun write(messageLevel: Int, name: String, message: String, t: Throwable?) {
    if (messageLevel > level) return
    System.err.println("[$name] $category: $message")
    if (t != null && level >= 1) System.err.println("    $t")
  }

  companion object {
    private val level: Int
      get() = when (System.getProperty("standin.log")) {
        "trace" -> 4
        "debug" -> 3
        "info" -> 2
        "off" -> -1
        else -> 1
      }

    /** The errors logged in this process, in order. */
    val errors: MutableList<String> = CopyOnWriteArrayList()

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)

    @JvmStatic
    fun getInstance(clazz: Class<*>): Logger = Logger("#" + clazz.name)
  }
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun <T> Logger.runAndLogException(action: () -> T): T? = try {
  action()
}
catch (e: Exception) {
  if (e is kotlinx.coroutines.CancellationException) throw e
  error(e)
  null
}

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
