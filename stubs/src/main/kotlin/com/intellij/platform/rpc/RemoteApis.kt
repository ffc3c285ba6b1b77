// Stand-in for the host platform's remote APIs: an API is served by the backend; the backend
// stand-in, in this process, registers its implementation of each API it serves.
package com.intellij.platform.rpc

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object RemoteApis {
  private val implementations = ConcurrentHashMap<KClass<*>, Any>()

  fun <T : Any> register(api: KClass<T>, implementation: T) {
    implementations[api] = implementation
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> get(api: KClass<T>): T = implementations[api] as T? ?: error("The backend serves no ${api.simpleName}")
}
