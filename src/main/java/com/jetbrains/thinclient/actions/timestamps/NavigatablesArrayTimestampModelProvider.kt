/*
 * Turns the selected navigatables into a timestamp model, keeping only those that toModel can
 * convert (thin-client directories and frontend navigatables) and dropping the rest.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.NavigatablesArrayTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class NavigatablesArrayTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val selectedNavigatables = CommonDataKeys.NAVIGATABLE_ARRAY.getData(dataContext) ?: return null
    if (selectedNavigatables.isEmpty()) return null

    val parsedNavigatables = selectedNavigatables
      .mapNotNull { it.toModel() }
      .toList()

    // Null is returned both for an empty selection and when no element converts, e.g. three
    // selected items of unsupported kinds.
    if (parsedNavigatables.isEmpty()) return null

    return NavigatablesArrayTimestampModel(parsedNavigatables)
  }
}
