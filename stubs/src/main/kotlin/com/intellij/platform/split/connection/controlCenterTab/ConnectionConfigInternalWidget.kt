// Stand-in for the split-mode connection's internal tab of the control center: a connection-
// settings widget whose model holds the editable settings (the artificial ping delays here, and
// what a subclass adds), keeps them in the widget's saved state, and whose tab shows them with the
// pings and buttons that drop the transport or the wire. The tab is there while the widget is on.
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenter.ControlCenterSingleSideTabsCustomization
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.protocol.wire.storage.WireStorage
import com.intellij.util.messages.Topic
import com.jetbrains.ide.model.uiautomation.BeAction
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** An artificial delay a transport adds to what it carries. */
fun ConnectionConfigDurationStateProperty.toTransportDelay(): Duration = toKotlinDuration()

/** Told, in each project, when the connection-settings widget is turned on or off. */
interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    @JvmField
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> = Topic(ConnectionConfigurationWidgetInternalListener::class.java)
  }
}

abstract class ConnectionConfigInternalWidgetModel(protected val lifetime: Lifetime, protected val project: Project) {
  abstract fun getComponentState(): ConnectionConfigurationWidgetState
  abstract fun getWireStorage(): WireStorage
  abstract fun getDirectPings(project: Project): IPropertyView<Int?>
  abstract fun getUiPings(project: Project): IPropertyView<Int?>

  private val directPingDelayProperty = ConnectionPropertyFactory.createDurationProperty(lifetime, "Direct ping delay", 0, DurationUnit.MILLISECONDS) {}
  private val uiPingDelayProperty = ConnectionPropertyFactory.createDurationProperty(lifetime, "UI ping delay", 0, DurationUnit.MILLISECONDS) {}

  init {
    applyStateProperty(directPingDelayProperty, getComponentState().delayPingDirect)
    applyStateProperty(uiPingDelayProperty, getComponentState().delayPingUi)
    updateStatePropertyOnChange(directPingDelayProperty, lifetime, getComponentState().delayPingDirect)
    updateStatePropertyOnChange(uiPingDelayProperty, lifetime, getComponentState().delayPingUi)
  }

  open fun getConnectionConfigProperties(): Array<ConnectionConfigProperty<*>> = arrayOf(directPingDelayProperty, uiPingDelayProperty)

  /** Puts every setting back to its default. */
  open fun resetConfiguration() {
    directPingDelayProperty.reset()
    uiPingDelayProperty.reset()
  }

  /** Shows the saved value in the property. */
  protected fun applyStateProperty(property: ConnectionConfigDurationProperty, state: ConnectionConfigDurationStateProperty) {
    property.unit.set(state.unit)
    property.value.set(state.value.toString())
  }

  /** Keeps the saved value in step with the property while the lifetime lasts. */
  protected fun updateStatePropertyOnChange(property: ConnectionConfigDurationProperty, lifetime: Lifetime, state: ConnectionConfigDurationStateProperty) {
    val update = {
      property.value.value.trim().toLongOrNull()?.let { amount ->
        state.value = amount
        state.unit = property.unit.value
      }
    }
    property.value.change.advise(lifetime) { update() }
    property.unit.change.advise(lifetime) { update() }
  }
}

abstract class ConnectionConfigInternalWidgetTab : ControlCenterSingleSideTabsCustomization {
  override val id: String = "ConnectionConfigInternalWidget"
  override val title: String = "Connection"

  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel
  abstract fun dropTransport(project: Project)
  abstract fun dropWire(project: Project)

  override fun isAvailable(project: Project): Boolean = service<ConnectionConfigurationWidgetService>().isEnabled

  /** A row per setting ("name: value"), then the pings, then the buttons that drop the connection. */
  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    val model = getModel(lifetime, project)
    fun label(text: String) = BeLabel(true).apply { this.text.set(text) }
    val dropTransport = BeButton(BeAction()).apply { action.click.advise(lifetime) { dropTransport(project) } }
    val dropWire = BeButton(BeAction()).apply { action.click.advise(lifetime) { dropWire(project) } }
    return verticalGrid {
      for (property in model.getConnectionConfigProperties()) {
        row { label("${property.entryName}: ${property.value.value}") }
      }
      row { label("Pings: ${model.getDirectPings(project).value} ms, UI ${model.getUiPings(project).value} ms") }
      row { dropTransport }
      row { dropWire }
    }
  }
}
