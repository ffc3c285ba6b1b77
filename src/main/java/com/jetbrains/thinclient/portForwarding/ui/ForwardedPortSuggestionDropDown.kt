/*
 * Shows a port-forwarding suggestion's host port number as a drop-down link whose popup comes from
 * the given builder. It puts only the suggestion id into the UI data context, so actions can tell
 * which suggestion was clicked.
 */
package com.jetbrains.thinclient.portForwarding.ui

import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.components.DropDownLink
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.thinclient.portForwarding.PortForwardingDataKeys

internal class ForwardedPortSuggestionDropDown(
  private val suggestion: PortForwardingSuggestion,
  popupBuilder: (DropDownLink<*>) -> JBPopup,
) : DropDownLink<Int>(suggestion.hostPortNumber, popupBuilder), UiDataProvider {

  override fun itemToString(item: Int): String {
    return item.toString()
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink[PortForwardingDataKeys.SUGGESTION_ID] = suggestion.suggestionId
  }
}
