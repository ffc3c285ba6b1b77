/*
 * A property delegate holding a value that only the given thread may read or write; other threads
 * get IllegalArgumentException from require.
 */
package com.jetbrains.rdclient.util.idea

import kotlin.reflect.KProperty

class ThreadAffinityValidator<TValue>(initialValue: TValue, private val thread: Thread) {
	private var myValue = initialValue

	operator fun getValue(thisRef: Any?, property: KProperty<*>): TValue {
		require(Thread.currentThread() == thread) { "Thread.currentThread() == thread" }
		return myValue
	}

	operator fun setValue(thisRef: Any?, property: KProperty<*>, value: TValue) {
		require(Thread.currentThread() == thread) { "Thread.currentThread() == thread" }
		myValue = value
	}
}
