// Stand-in for the host platform's comparison helpers and the exception of data that is not what
// it should be.
package com.intellij.openapi.util

object Comparing {
  /** Equal, or both null. */
  @JvmStatic
  fun equal(a: Any?, b: Any?): Boolean = a == b
}

class InvalidDataException(message: String?) : Exception(message)
