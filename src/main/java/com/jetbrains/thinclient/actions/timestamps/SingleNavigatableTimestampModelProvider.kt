/*
 * Records a single navigatable from the data context by converting it with toModel and wrapping
 * the result.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.SingleNavigatableTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

internal class SingleNavigatableTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val singleNavigatable = CommonDataKeys.NAVIGATABLE.getData(dataContext) ?: return null
    // Navigatable kinds that toModel does not handle, e.g. anything but a thin-client directory or
    // frontend navigatable, yield null.
    val model = singleNavigatable.toModel() ?: return null
    return SingleNavigatableTimestampModel(model)
  }
}
