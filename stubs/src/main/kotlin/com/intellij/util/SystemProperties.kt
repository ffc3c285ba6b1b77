// Stand-in for the host platform's helpers of system properties.
package com.intellij.util

object SystemProperties {
  /** Sets the property; returns its value before. */
  @JvmStatic
  fun setProperty(key: String, value: String?): String? = if (value == null) System.clearProperty(key) else System.setProperty(key, value)
}
