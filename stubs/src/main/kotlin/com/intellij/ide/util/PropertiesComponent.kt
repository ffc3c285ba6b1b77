// Stand-in for the host platform's stored settings values, kept for the run.
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

@com.intellij.openapi.components.Service
class PropertiesComponent {
  private val values = ConcurrentHashMap<String, String>()

  /** A value equal to the default is removed. */
  fun setValue(name: String, value: Int, defaultValue: Int) {
    if (value == defaultValue) values.remove(name) else values[name] = value.toString()
  }

  fun getInt(name: String, defaultValue: Int): Int = values[name]?.toIntOrNull() ?: defaultValue

  fun getValue(name: String): String? = values[name]

  fun getBoolean(name: String): Boolean = values[name].toBoolean()

  fun setValue(name: String, value: Boolean) {
    values[name] = value.toString()
  }

  /** A null value removes the name. */
  fun setValue(name: String, value: String?) {
    if (value == null) values.remove(name) else values[name] = value
  }

  companion object {
    private val instance = PropertiesComponent()

    @JvmStatic
    fun getInstance(): PropertiesComponent = instance

    /** The project's own values. */
    @JvmStatic
    fun getInstance(project: com.intellij.openapi.project.Project): PropertiesComponent = project.getService(PropertiesComponent::class.java)!!
  }
}
