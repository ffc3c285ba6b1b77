// Stand-in for the host platform's typed keys and the objects that hold values under them.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

open class Key<T>(private val name: String) {
  fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)

  fun set(holder: UserDataHolder?, value: T?) {
    holder?.putUserData(this, value)
  }

  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

/** Removes the value under the key; answers the value it had. */
fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }

/** The value under the key, put there by [create] when there is none (without locking the holder). */
fun <T : Any> UserDataHolder.getOrCreateUserDataUnsafe(key: Key<T>, create: () -> T): T = getUserData(key) ?: create().also { putUserData(key, it) }

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  /**
   * A KeyWithDefaultValue with no value gives null here; the platform's holder gives its default.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

/** A key that gives its default where a holder has no value under it. */
class KeyWithDefaultValue<T> private constructor(name: String, val defaultValue: T) : Key<T>(name) {
  companion object {
    @JvmStatic
    fun <T> create(name: String, defaultValue: T): KeyWithDefaultValue<T> = KeyWithDefaultValue(name, defaultValue)
  }
}
