/*
 * Records the navigation bar an action was invoked from, as the node id of its model.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.NavigationBarTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.thinclient.navbar.ThinClientNavBarView

class NavigationBarTimestampsProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    // The PSI element in the context counts only when it is the thin-client navigation bar view
    // itself; any other element, or none, yields null.
    val navigationBar = dataContext.getData(CommonDataKeys.PSI_ELEMENT) as? ThinClientNavBarView ?: return null
    return NavigationBarTimestampModel(navigationBar.model.nodeId)
  }
}
