package com.jetbrains.thinclient.actions.timestamps

import com.jetbrains.rd.ide.model.TransientTimestampModel
import java.awt.Component
import java.lang.ref.Reference

/**
 * Used to estimate similarity of actions by checking that they would work with same components.
 */
class ContextComponentTimestampModel(private val componentRef: Reference<Component>) : TransientTimestampModel() {
  /**
   * Equality compares the referenced components, so two models whose components were both
   * collected compare equal via null == null.
   */
  override fun equals(other: Any?): Boolean {
    return if (this === other) true
    else if (other?.javaClass != this.javaClass) false
    else componentRef.get() == (other as ContextComponentTimestampModel).componentRef.get()
  }

  /**
   * Hash follows equals: a cleared reference falls back to the base hash, which can change the
   * hash once the component is collected.
   */
  override fun hashCode(): Int {
    return componentRef.get()?.let { 31 * super.hashCode() + it.hashCode() } ?: super.hashCode()
  }
}
