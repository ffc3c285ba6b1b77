// Stand-in for the host platform's state of the connection-settings widget: its values (the artificial
// ping delays, and those a subclass declares from connection settings).
package com.intellij.platform.split.connection.controlCenterTab.state

import com.intellij.platform.split.connection.impl.config.ConnectionConfigurationValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A duration as the widget shows it: an amount in a unit. */
data class ConnectionConfigDurationStateProperty(var value: Long, var unit: DurationUnit) {
  fun toKotlinDuration(): Duration = value.toDuration(unit)
}

open class ConnectionConfigurationWidgetState {
  var delayPingDirect: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty(0, DurationUnit.MILLISECONDS)) { it.value == 0L }
  var delayPingUi: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty(0, DurationUnit.MILLISECONDS)) { it.value == 0L }

  /** A value of the widget; the widget shows it as changed while [isDefault] says no. */
  protected fun <T> property(initialValue: T, isDefault: (T) -> Boolean): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    private var value = initialValue

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
      this.value = value
    }
  }

  /** The setting's value in the unit given; it is the default while it equals the setting's default. */
  protected fun ConnectionConfigurationValue<Duration>.toStateProperty(unit: DurationUnit = DurationUnit.SECONDS): ReadWriteProperty<Any?, ConnectionConfigDurationStateProperty> {
    val default = ConnectionConfigDurationStateProperty(defaultValue.toLong(unit), unit)
    return property(ConnectionConfigDurationStateProperty(value.toLong(unit), unit)) { it == default }
  }
}
