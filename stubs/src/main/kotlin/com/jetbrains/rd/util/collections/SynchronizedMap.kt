// Stand-in for the protocol library's synchronized map: a map whose single operations are atomic.
package com.jetbrains.rd.util.collections

import java.util.Collections

class SynchronizedMap<K, V> : MutableMap<K, V> by Collections.synchronizedMap(LinkedHashMap<K, V>())
