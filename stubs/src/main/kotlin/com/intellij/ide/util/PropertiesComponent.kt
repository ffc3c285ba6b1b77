// Stand-in for the host platform's stored settings values, kept for the run.
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent {
  private val values = ConcurrentHashMap<String, String>()

  /** A value equal to the default is removed. */
  fun setValue(name: String, value: Int, defaultValue: Int) {
    if (value == defaultValue) values.remove(name) else values[name] = value.toString()
  }

  fun getInt(name: String, defaultValue: Int): Int = values[name]?.toIntOrNull() ?: defaultValue

  companion object {
    private val instance = PropertiesComponent()

    @JvmStatic
    fun getInstance(): PropertiesComponent = instance
  }
}
