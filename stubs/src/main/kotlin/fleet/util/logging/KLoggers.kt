// Stand-in for fleet's loggers: they write through the host's logger.
package fleet.util.logging

import com.intellij.openapi.diagnostic.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  fun warn(t: Throwable) = logger.warn(t.message ?: t.toString(), t)
  fun warn(message: String) = logger.warn(message)
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getInstance(owner.java))
}
