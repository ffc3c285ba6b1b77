// Stand-in for the host platform's registry: the keys and defaults come from the descriptor's
// registryKey lines; a value may be changed at run time.
package com.intellij.openapi.util.registry

import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  fun asString(): String = Registry.values[key] ?: throw MissingResourceException("Registry key $key is not declared", "Registry", key)
  fun asBoolean(): Boolean = asString().toBoolean()
  fun asInteger(): Int = asString().toInt()

  fun setValue(value: String) {
    Registry.values[key] = value
  }
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()

  fun declare(key: String, defaultValue: String) {
    values[key] = defaultValue
  }

  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)

  @JvmStatic
  fun `is`(key: String): Boolean = get(key).asBoolean()

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = values[key]?.toBoolean() ?: defaultValue
}
