/*
 * Ties the shared connection-config tab to this client. It supplies the client widget model for
 * the given lifetime and project. Its two drop commands call the guest actions that end the wire
 * transport or the whole wire, and neither drop uses the project argument.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.tab

import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetModel
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetTab
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.actions.connection.GuestDropConnectionInternalAction
import com.jetbrains.thinclient.actions.connection.GuestDropWireInternalAction
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ClientConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetTab() {
  override fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel {
    return ClientConnectionConfigInternalWidgetModel(lifetime, project)
  }

  override fun dropTransport(project: Project) {
    GuestDropConnectionInternalAction.terminateWireTransport()
  }

  override fun dropWire(project: Project) {
    GuestDropWireInternalAction.terminateWire()
  }
}
