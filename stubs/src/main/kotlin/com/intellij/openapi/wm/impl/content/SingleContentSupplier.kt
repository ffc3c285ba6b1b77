// Stand-in for the host platform's supplier of a tool window content that brings its own tabs: the
// tool window shows those tabs and the supplier's actions in its header.
package com.intellij.openapi.wm.impl.content

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.ui.tabs.JBTabs

interface SingleContentSupplier {
  fun getTabs(): JBTabs
  fun getToolbarActions(): ActionGroup? = null
  fun getContentActions(): List<AnAction> = emptyList()

  companion object {
    @JvmField
    val KEY: DataKey<SingleContentSupplier> = DataKey.create("SingleContentSupplier")
  }
}
