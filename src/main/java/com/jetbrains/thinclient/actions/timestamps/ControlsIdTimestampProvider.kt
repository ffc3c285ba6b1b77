/*
 * Wraps the component id that ComponentIdProviders derives from the data context in a
 * ControlTimestampModel, or returns null when no id can be derived.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.ControlTimestampModel
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class ControlsIdTimestampProvider : ActionTimestampModelProvider {

  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    // The inner return exits createTimestampModel with the wrapped model; a null id skips the let
    // and yields null.
    return ComponentIdProviders.createComponentId(dataContext)?.let { return ControlTimestampModel(it) }
  }

}
