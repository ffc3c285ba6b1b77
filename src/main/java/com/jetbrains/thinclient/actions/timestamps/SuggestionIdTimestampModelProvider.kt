/*
 * Wraps the suggestion id from the port-forwarding data keys in a timestamp model for the invoked
 * action.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.codeWithMe.model.SuggestionTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.thinclient.portForwarding.PortForwardingDataKeys

class SuggestionIdTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    // When the context has no suggestion id, the provider returns null.
    val portId = PortForwardingDataKeys.SUGGESTION_ID.getData(dataContext) ?: return null
    return SuggestionTimestampModel(portId)
  }
}
