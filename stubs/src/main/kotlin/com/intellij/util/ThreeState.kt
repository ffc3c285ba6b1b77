// Stand-in for the host platform's three-valued answer.
package com.intellij.util

enum class ThreeState {
  YES, NO, UNSURE;

  fun toBoolean(): Boolean = when (this) {
    YES -> true
    NO -> false
    UNSURE -> throw IllegalStateException("Must be YES or NO")
  }

  companion object {
    @JvmStatic
    fun fromBoolean(value: Boolean): ThreeState = if (value) YES else NO
  }
}
