// Stand-in for the host platform's memory facts beyond the JDK's: none is known here.
package com.intellij.openapi.util.io

object MemoryUtil {
  /** The memory the system could give, in bytes, or null when unknown (the JDK's free memory is then used). */
  @JvmStatic
  fun getUnusedMemory(): Long? = null
}
