/*
 * Wraps the port id from the port-forwarding data key in a timestamp model for the invoked action.
 */
package com.jetbrains.thinclient.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.codeWithMe.model.PortIdTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.thinclient.portForwarding.PortForwardingDataKeys

class PortIdTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    // Without a port id in the context, the provider contributes nothing and returns null.
    val portId = PortForwardingDataKeys.PORT_ID.getData(dataContext) ?: return null
    return PortIdTimestampModel(portId)
  }
}
