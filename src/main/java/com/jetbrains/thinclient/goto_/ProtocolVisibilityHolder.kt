/*
 * Keeps each filter item's visibility in its own selected property, so the filter checkboxes read
 * and write model state; an unset property counts as hidden.
 */
package com.jetbrains.thinclient.goto_

import com.intellij.ide.util.TypeVisibilityStateHolder
import com.jetbrains.codeWithMe.model.FilterItemModel
import com.jetbrains.rd.util.reactive.valueOrDefault

internal object ProtocolVisibilityHolder : TypeVisibilityStateHolder<FilterItemModel> {
  override fun setVisible(type: FilterItemModel, value: Boolean) {
    type.selected.set(value)
  }

  override fun isVisible(type: FilterItemModel): Boolean = type.selected.valueOrDefault(false)
}
