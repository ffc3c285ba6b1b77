// Stand-in for the host platform's array helpers.
package com.intellij.util

object ArrayUtil {
  /** Whether the array holds the prefix from the offset on. */
  @JvmStatic
  fun startsWith(array: ByteArray, start: Int, prefix: ByteArray): Boolean =
    start >= 0 && array.size - start >= prefix.size && prefix.indices.all { array[start + it] == prefix[it] }
}
