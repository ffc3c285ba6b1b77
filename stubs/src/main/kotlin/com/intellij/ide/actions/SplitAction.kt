// Stand-in for the host platform's editor split action: its key that forbids splitting a file's tab.
package com.intellij.ide.actions

import com.intellij.openapi.util.Key

object SplitAction {
  @JvmField
  val FORBID_TAB_SPLIT = Key.create<Boolean>("SPLIT_ACTION_FORBID_TAB_SPLIT")
}
