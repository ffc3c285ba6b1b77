package com.jetbrains.thinclient.unattendedHost.controlCenter.tab

import com.intellij.openapi.components.Service

/**
 * Keeps the state of the client's connection-settings widget for the application.
 */
@Service
class ClientConnectionConfigurationWidgetStateComponent {
  /**
   * A val, so every caller shares this one state object for the service's whole life.
   */
  val state: ClientConnectionConfigurationWidgetState = ClientConnectionConfigurationWidgetState()
}
