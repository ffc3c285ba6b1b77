/*
 * Wraps a value so that equals and hashCode follow a supplied HashingStrategy, which lets it serve
 * as a key in ordinary hash collections.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.util.containers.HashingStrategy

internal class ValueWithHashingStrategy<T>(val value: T, val hashingStrategy: HashingStrategy<T>) {
  override fun equals(other: Any?): Boolean {
    // Only this instance's strategy is used; the other wrapper's strategy is ignored.
    return other is ValueWithHashingStrategy<*> &&  hashingStrategy.equals(value, other.value as T)
  }

  override fun hashCode(): Int {
    return hashingStrategy.hashCode(value)
  }
}
