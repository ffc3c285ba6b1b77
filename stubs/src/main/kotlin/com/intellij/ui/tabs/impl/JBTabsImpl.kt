// Stand-in for the host platform's tab strip: the name of the property a tab's pinned state changes under.
package com.intellij.ui.tabs.impl

import com.intellij.openapi.util.Key

object JBTabsImpl {
  @JvmField
  val PINNED: Key<Boolean> = Key.create("pinned")
}
