/*
 * Adds three editable client settings to the shared connection-config widget model: the
 * reconnection timeout, the delay between connection retries and the retry limit. Each property is
 * created lazily from the current configuration. Its edit callback writes changes back, picking
 * the remote-dev or code-with-me setter by whether this process is the controller. At
 * construction, values saved in the widget state component overwrite the properties, and later
 * edits are saved there too. The properties are also added to the base class's list, so reset
 * covers them.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter.tab

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.platform.frontend.split.connection.ClientConnectionStorageService
import com.intellij.platform.frontend.split.connection.config.ClientConnectionConfiguration
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetModel
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.impl.config.ConnectionConfiguration
import com.intellij.platform.split.connection.protocol.wire.storage.WireStorage
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.thinclient.diagnostics.ThinClientDiagnosticsService
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.DurationUnit

@ApiStatus.Internal
class ClientConnectionConfigInternalWidgetModel(lifetime: Lifetime, project: Project) : ConnectionConfigInternalWidgetModel(lifetime, project) {

  /**
   * The unit and value come from the wire lifetime timeout. For example, 90 minutes shows as 90
   * MINUTES. A 36-hour timeout shows as 1 DAYS, because toLong truncates to whole units.
   */
  private val reconnectionTimeoutProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      entryName = PlatformSplitBundle.message("control.center.tab.connection.config.widget.connection.config.panel.reconnection.timeout.entry.name"),
      initialValue = reconnectionTimeoutDuration.toLong(reconnectionTimeoutUnits),
      initialUnit = reconnectionTimeoutUnits,
    ) {
      // Input that cannot become a Kotlin duration is ignored, and the stored timeout is left
      // unchanged.
      val duration = it.toKotlinDurationOrNull() ?: return@createDurationProperty

      if (isRemoteDev()) {
        ConnectionConfiguration.setRemoteDevReconnectionTimeout(duration)
      }
      else {
        ConnectionConfiguration.setCodeWithMeReconnectionTimeout(duration)
      }
    }
  }

  private val delayBetweenConnectionRetriesProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ClientConnectionConfiguration.getDelayBetweenConnectionRetry(),
    ) {
      val duration = it.toKotlinDurationOrNull() ?: return@createDurationProperty

      // Edits of this property are written back as the connection retry delay its initial value
      // comes from.
      ClientConnectionConfiguration.setDelayBetweenConnectionRetry(duration)
    }
  }

  private val connectionRetriesLimitProperty by lazy {
    // The first limit is read with the same remote-dev flag that picks the setter in the callback.
    ConnectionPropertyFactory.createIntProperty(lifetime, ClientConnectionConfiguration.getConnectionRetriesLimit(isRemoteDev())) {
      if (isRemoteDev()) {
        ClientConnectionConfiguration.setRemoteDevConnectionRetriesLimit(it)
      }
      else {
        ClientConnectionConfiguration.setCodeWithMeConnectionRetriesLimit(it)
      }
    }
  }

  /**
   * Every saved widget value lives in this service's state. The init block both restores from it
   * and writes back to it.
   */
  override fun getComponentState(): ClientConnectionConfigurationWidgetState = service<ClientConnectionConfigurationWidgetStateComponent>().state
  override fun getWireStorage(): WireStorage = ClientConnectionStorageService.instance.wireStorage
  override fun getDirectPings(project: Project): IPropertyView<Int?> {
    return ThinClientDiagnosticsService.getInstance(project).pingDirect
  }

  override fun getUiPings(project: Project): IPropertyView<Int?> {
    return ThinClientDiagnosticsService.getInstance(project).pingUiThread
  }

  /**
   * Read from the configuration again on every access, so the unit below is always worked out from
   * the same current value.
   */
  private val reconnectionTimeoutDuration: Duration
    get() {
      return ConnectionConfiguration.getWireLifetimeTimeout(isRemoteDev()).value
    }

  private val reconnectionTimeoutUnits: DurationUnit
    get() {
      // Anything under one day is shown in minutes, and one day or more in days.
      return if (reconnectionTimeoutDuration < 1.days) DurationUnit.MINUTES else DurationUnit.DAYS
    }

  private fun isRemoteDev(): Boolean {
    // The controller process is treated as remote-dev mode. Any other process uses the
    // code-with-me settings.
    return FrontendProcessInfo.isController()
  }

  override fun getConnectionConfigProperties(): Array<ConnectionConfigProperty<*>> {
    // A new array is built on each call. The first call forces the lazy properties to be created.
    return super.getConnectionConfigProperties() + arrayOf(reconnectionTimeoutProperty, delayBetweenConnectionRetriesProperty, connectionRetriesLimitProperty)
  }

  override fun resetConfiguration() {
    super.resetConfiguration()

    // Only properties that differ from their default are reset, including the three added here.
    getConnectionConfigProperties().forEach {
      if (!it.isDefault()) {
        it.reset()
      }
    }
  }

  /**
   * This block comes after the lazy delegates are declared, so they exist when it runs. Saved
   * values are applied before subscribing, so the subscriptions start from the restored values.
   */
  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
  }

  private fun applyValuesFromState() {
    applyStateProperty(reconnectionTimeoutProperty, getComponentState().reconnectionTimeout)
    applyStateProperty(delayBetweenConnectionRetriesProperty, getComponentState().delayBetweenConnectionRetries)
    // The limit is stored as an Int but the property holds text. It is converted with toString
    // here and with toInt in the subscription below.
    connectionRetriesLimitProperty.value.set(getComponentState().connectionRetriesLimit.toString())
  }

  private fun subscribeStateOnPropertiesChange() {
    updateStatePropertyOnChange(reconnectionTimeoutProperty, lifetime, getComponentState().reconnectionTimeout)
    updateStatePropertyOnChange(delayBetweenConnectionRetriesProperty, lifetime, getComponentState().delayBetweenConnectionRetries)
    connectionRetriesLimitProperty.value.advise(lifetime) { value -> getComponentState().connectionRetriesLimit = value.toInt() }
  }
}
