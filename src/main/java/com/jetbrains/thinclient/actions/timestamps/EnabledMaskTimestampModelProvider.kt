package com.jetbrains.thinclient.actions.timestamps

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.EnabledMaskTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

/**
 * Associates a boolean mask with an action. The mask is loaded from the data context by [KEY],
 * for example one put there as booleanArrayOf(true, false, true).
 */
class EnabledMaskTimestampModelProvider : ActionTimestampModelProvider {

  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    // Absent mask gives no model; an empty array still yields a model with an empty list.
    return DataManager.getInstance().loadFromDataContext(dataContext, KEY)?.let {
      return EnabledMaskTimestampModel(it.asList())
    }
  }
  companion object {
    /**
     * Key under which the enabled mask is put into the data context.
     */
    val KEY = Key.create<BooleanArray>("thinclient.timestamps.enabledMask")
  }
}
