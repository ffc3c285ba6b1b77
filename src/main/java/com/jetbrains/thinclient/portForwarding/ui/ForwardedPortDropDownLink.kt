/*
 * Shows a port-forwarding suggestion's forwarded port as a drop-down link whose popup comes from
 * the supplied builder. It also feeds the UI data context with the suggestion id, and with the
 * port id when the port is direct, so that actions on the link know which suggestion and port they
 * act on.
 */
package com.jetbrains.thinclient.portForwarding.ui

import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.components.DropDownLink
import com.jetbrains.codeWithMe.model.ForwardedRdPortInfo
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.thinclient.portForwarding.PortForwardingDataKeys
import com.jetbrains.thinclient.portForwarding.protocol.ForwardedRdPortInfoUtil

internal class ForwardedPortDropDownLink(
  private val suggestion: PortForwardingSuggestion,
  popupBuilder: (DropDownLink<*>) -> JBPopup,
) : DropDownLink<IProperty<ForwardedRdPortInfo?>>(suggestion.forwardedPort, popupBuilder),
    UiDataProvider {

  override fun itemToString(item: IProperty<ForwardedRdPortInfo?>): String {
    // The label is the client port number when one is known; a null port info or a missing client
    // port value gives an empty label.
    return item.value?.clientPort?.valueOrNull?.toString() ?: ""
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink[PortForwardingDataKeys.SUGGESTION_ID] = suggestion.suggestionId
    val portInfo = suggestion.forwardedPort.value
    // The port id is added only for direct ports; for a null or non-direct port the data context
    // gets the suggestion id alone.
    if (portInfo != null && ForwardedRdPortInfoUtil.isDirectPort(portInfo)) {
      sink[PortForwardingDataKeys.PORT_ID] = suggestion.forwardedPort.value?.portId
    }
  }
}
