// Stand-in for the host platform's registry: the keys and defaults come from the descriptor's
// registryKey lines; a value may be changed at run time.
package com.intellij.openapi.util.registry

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.util.MissingResourceException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  fun asString(): String = Registry.values[key] ?: throw MissingResourceException("Registry key $key is not declared", "Registry", key)
  fun asBoolean(): Boolean = asString().toBoolean()
  fun asInteger(): Int = asString().toInt()

  /** A "#RRGGBB" value as a colour; the default when the value is no colour. */
  fun asColor(defaultValue: Color?): Color? = try {
    Color.decode(asString())
  }
  catch (_: NumberFormatException) {
    defaultValue
  }

  fun setValue(value: String) {
    Registry.values[key] = value
    Registry.listeners[key].orEmpty().forEach { it.afterValueChanged(this) }
  }

  /** Tells the listener of each change until the parent is disposed. */
  fun addListener(listener: RegistryValueListener, parent: Disposable) {
    Registry.listeners.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(listener)
    Disposer.register(parent) { Registry.listeners[key]?.remove(listener) }
  }
}

interface RegistryValueListener {
  /**
   * The platform's RegistryValueListener also has beforeValueChanged; this stub has only the
   * after-change call.
   */
  fun afterValueChanged(value: RegistryValue) {}
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()
  internal val listeners = ConcurrentHashMap<String, MutableList<RegistryValueListener>>()

  /** Declares the key with its default; a system property of the key's name, given at the start, overrides it. */
  fun declare(key: String, defaultValue: String) {
    values[key] = System.getProperty(key) ?: defaultValue
  }

  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)

  @JvmStatic
  fun stringValue(key: String): String = get(key).asString()

  /** The key's number, kept within min..max; the default when the key is not declared. */
  @JvmStatic
  fun intValue(key: String, defaultValue: Int, minValue: Int, maxValue: Int): Int =
    (values[key]?.toIntOrNull() ?: defaultValue).coerceIn(minValue, maxValue)

  /** The key's number; the default when the key is not declared. */
  @JvmStatic
  fun intValue(key: String, defaultValue: Int): Int = values[key]?.toIntOrNull() ?: defaultValue

  /** The key's number; a key that is not declared, or no number, fails. */
  @JvmStatic
  fun intValue(key: String): Int = get(key).asString().toIntOrNull() ?: throw java.util.MissingResourceException("Registry key $key is not a number", "Registry", key)

  @JvmStatic
  fun `is`(key: String): Boolean = get(key).asBoolean()

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = values[key]?.toBoolean() ?: defaultValue
}
