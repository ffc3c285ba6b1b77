// Stand-in for the host platform's pair of values.
package com.intellij.openapi.util

/**
 * Pairs compare by identity here; the platform's Pair compares both values.
 */
open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B)
