// Stand-in for the host platform's logger: warnings and errors go to stderr; info, debug and
// trace only when the system property "standin.log" names that level. The log file ("idea.log" in
// the log folder) gets info and above, and what stderr gets.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CopyOnWriteArrayList

class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean get() = level >= 3
  val isTraceEnabled: Boolean get() = level >= 4

  fun trace(message: String) = write(4, "TRACE", message, null)
  fun trace(t: Throwable) = write(4, "TRACE", t.toString(), t)
  fun debug(message: String) = write(3, "DEBUG", message, null)
  fun debug(message: String, t: Throwable?) = write(3, "DEBUG", message, t)
  fun info(message: String) = write(2, "INFO", message, null)

  @JvmOverloads
  fun warn(message: String, t: Throwable? = null) = write(1, "WARN", message, t)
  fun warn(t: Throwable) = write(1, "WARN", t.message ?: t.toString(), t)

  @JvmOverloads
  fun error(message: String, t: Throwable? = null) {
    errors.add("$category: $message")
    write(0, "ERROR", message, t)
    // The host lists its errors for reporting (the client's come from its own code).
    if (com.intellij.idea.AppMode.isRemoteDevHost()) {
      com.intellij.diagnostic.MessagePool.getInstance().addErrorMessage(com.intellij.diagnostic.LogMessage(t ?: Exception(message), message, emptyList()))
    }
  }

  fun error(t: Throwable) = error(t.message ?: t.toString(), t)

  /** Logs an error when the condition does not hold; answers the condition. */
  @JvmOverloads
  fun assertTrue(value: Boolean, message: String = "Assertion failed"): Boolean {
    if (!value) error(message)
    return value
  }

  /**
   * The attachments are appended to the logged message text here. The platform's logger keeps
   * attachments apart from the message, for the error report.
   */
  fun error(message: String, t: Throwable?, vararg attachments: Attachment) =
    error(message + attachments.joinToString("") { "\n--- ${it.path}:\n${it.content}" }, t)

  fun error(message: String, attachment: Attachment, vararg attachments: Attachment) = error(message, null, attachment, *attachments)

  private fun write(messageLevel: Int, name: String, message: String, t: Throwable?) {
    if (messageLevel <= maxOf(level, 2)) LogFile.append("${java.time.LocalDateTime.now()} [$name] $category: $message" + (t?.let { "\n    $it" } ?: ""))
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

private object LogFile {
  private val writer by lazy {
    runCatching {
      val dir = java.nio.file.Files.createDirectories(com.intellij.openapi.application.PathManager.getLogDir())
      java.io.PrintWriter(java.nio.file.Files.newBufferedWriter(dir.resolve("idea.log"), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND), true)
    }.getOrNull()
  }

  fun append(line: String) {
    writer?.let { synchronized(it) { it.println(line) } }
  }
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun logger(category: String): Logger = Logger.getInstance(category)

/** The logger of the calling file. */
@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(java.lang.invoke.MethodHandles.lookup().lookupClass())

/** Text added to a logged error; an included one goes with the error's report. */
class Attachment(val path: String, val content: String) {
  var isIncluded: Boolean = false

  /** Binary content is shown by its text. */
  constructor(path: String, bytes: ByteArray, displayText: String) : this(path, displayText)
}

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

inline fun Logger.debug(t: Throwable?, message: () -> String) {
  // Here the throwable is only appended to the message as text, so its stack trace is lost; the
  // platform's version passes it to debug() with the message.
  if (isDebugEnabled) debug(message() + (t?.let { ": $it" } ?: ""))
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

/** An exception that carries attachments for its report. */
class RuntimeExceptionWithAttachments(message: String, vararg attachments: Attachment) : RuntimeException(message) {
  val attachments: List<Attachment> = attachments.toList()
}

/** Rethrows what stops control flow (cancellation) instead of letting it be logged as an error. */
fun rethrowControlFlowException(e: Throwable) {
  if (e is kotlinx.coroutines.CancellationException || e is com.intellij.openapi.progress.ProcessCanceledException) throw e
}
