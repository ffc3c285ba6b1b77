// Stand-in for the host platform's holders of which kinds of items a filter shows.
package com.intellij.ide.util

interface TypeVisibilityStateHolder<T> {
  fun setVisible(type: T, value: Boolean)
  fun isVisible(type: T): Boolean
}
