// Stand-in for the protocol library's collection helpers.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap

fun <K : Any, V : Any> concurrentMapOf(): MutableMap<K, V> = ConcurrentHashMap()

fun <K, V> MutableMap<K, V>.getOrCreate(key: K, create: (K) -> V): V = getOrPut(key) { create(key) }
