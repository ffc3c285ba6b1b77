// Stand-in for the host platform's array helpers.
package com.intellij.util

object ArrayUtil {
  @JvmField
  val EMPTY_BYTE_ARRAY = ByteArray(0)

  /** Whether the array holds the prefix from the offset on. */
  @JvmStatic
  fun startsWith(array: ByteArray, start: Int, prefix: ByteArray): Boolean =
    start >= 0 && array.size - start >= prefix.size && prefix.indices.all { array[start + it] == prefix[it] }
}

object ArrayUtilRt {
  @JvmField
  val EMPTY_INT_ARRAY = IntArray(0)

  @JvmField
  val EMPTY_STRING_ARRAY = arrayOf<String>()
}
