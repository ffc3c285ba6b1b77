/*
 * Hashing strategy that treats actions mapped to the same string id as equal. Actions missing from
 * `idMap` compare by themselves.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.util.containers.HashingStrategy

class FrontendActionsRegistrationHostMergeChildrenStrategyClosure internal constructor(
  private val idMap: HashMap<AnAction, String>,
) : HashingStrategy<AnAction> {
  override fun hashCode(o: AnAction?): Int = (idMap[o] ?: o)?.hashCode() ?: 0
  /**
   * Two distinct actions both mapped to "X" are equal. A null action hashes to 0.
   */
  override fun equals(a: AnAction?, b: AnAction?): Boolean = (idMap[a] ?: a) == (idMap[b] ?: b)
}
