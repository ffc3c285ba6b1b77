/*
 * Keeps the connection settings that the control-center widget edits. Each value starts from
 * ClientConnectionConfiguration, and most of them depend on whether this frontend process is the
 * controller.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.tab

import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.platform.frontend.split.connection.config.ClientConnectionConfiguration
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import kotlin.time.Duration.Companion.days
import kotlin.time.DurationUnit

class ClientConnectionConfigurationWidgetState() : ConnectionConfigurationWidgetState() {
  // Minutes for timeouts shorter than a day, days otherwise
  var reconnectionTimeout: ConnectionConfigDurationStateProperty by
    ClientConnectionConfiguration.getWireLifetimeTimeout(isRemoteDev()).toStateProperty(
    DurationUnit.MINUTES.takeIf { ClientConnectionConfiguration.getWireLifetimeTimeout(isRemoteDev()).value < 1.days } ?: DurationUnit.DAYS
  )

  var delayBetweenConnectionRetries: ConnectionConfigDurationStateProperty by
    ClientConnectionConfiguration.getDelayBetweenConnectionRetry().toStateProperty()


  /**
   * The lambda counts the limit as default only when it equals the configured defaultValue, read
   * again for the same controller flag.
   */
  var connectionRetriesLimit:Int by
    property(
    ClientConnectionConfiguration.getConnectionRetriesLimit(isRemoteDev()).value,
  ) { it == ClientConnectionConfiguration.getConnectionRetriesLimit(isRemoteDev()).defaultValue }

  /**
   * The result is read afresh at each call, so every getter above uses the current process role.
   */
  private fun isRemoteDev(): Boolean = FrontendProcessInfo.isController()
}
