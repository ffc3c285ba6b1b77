// Stand-in for the host platform's helpers of system properties.
package com.intellij.util

object SystemProperties {
  /** Sets the property; returns its value before. */
  @JvmStatic
  fun setProperty(key: String, value: String?): String? = if (value == null) System.clearProperty(key) else System.setProperty(key, value)

  /** The property as a boolean; the default when it is not set. */
  @JvmStatic
  fun getBooleanProperty(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
