// Stand-in for the host platform's safe cast helper.
package com.intellij.util

/** This value as a [T], or null when it is none. */
inline fun <reified T> Any?.asSafely(): T? = this as? T
