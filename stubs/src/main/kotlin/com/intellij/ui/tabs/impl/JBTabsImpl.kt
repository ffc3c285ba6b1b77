// Stand-in for the host platform's tab strip implementation: the name of the property a tab's pinned
// state changes under, and the listeners told again of the selection after the tabs are replaced.
package com.intellij.ui.tabs.impl

import com.intellij.openapi.util.Key
import com.intellij.ui.tabs.JBTabs

open class JBTabsImpl : JBTabs() {
  /** Tells the listeners the selected tab again, as when the tabs were replaced under them. */
  fun updateListeners() = listeners.forEach { it.beforeSelectionChanged(null, selectedInfo) }

  companion object {
    @JvmField
    val PINNED: Key<Boolean> = Key.create("pinned")
  }
}
